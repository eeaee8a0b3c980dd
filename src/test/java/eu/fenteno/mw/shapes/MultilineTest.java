/*
 * Checks that Multiline reads its varargs as x,y pairs and drops an unpaired last value: seven
 * numbers give the points (0,0), (1,0) and (1,2), so two segments ending at (1,2).
 */
package eu.fenteno.mw.shapes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MultilineTest {

    @Test
    public void aTrailingOddValueIsIgnored() {
        Multiline line = new Multiline(0f, 0f, 1f, 0f, 1f, 2f, 5f);
        assertEquals(2, line.getShapesCount());
        assertEquals(1f, line.getEnd().x, 0f);
        assertEquals(2f, line.getEnd().y, 0f);
    }
}
