/*
 * Checks that a complete drawing's compare similarity note is 1 at an overall value of 0, falls
 * strictly at each step of 5 up to 495, and is 0 at 500; compareNote builds a CompareDetailsResult
 * of a one-line letter against itself for each value.
 */
package eu.fenteno.mw.analyze.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

import eu.fenteno.mw.analyze.CompareDetailsResult;
import eu.fenteno.mw.analyze.ShapeCompare;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.Sign;

public class CompletedSignTest {

    @Test
    public void theCompareNoteFallsSteadilyOverItsBands() {
        assertEquals(1f, compareNote(0), 1e-6f);
        float previous = 1;
        for (int overall = 5; overall < 500; overall += 5) {
            float note = compareNote(overall);
            // The note must fall strictly between every pair 5 apart, so no band boundary may
            // leave it flat or rising.
            assertTrue(overall + " gives " + note + " after " + previous, note < previous);
            previous = note;
        }
        assertEquals(0f, compareNote(500), 0f);
    }

    /** The note of a complete drawing (nothing missing or left, so -10) of the overall value. */
    private static float compareNote(float overall) {
        Sign letter = new Sign("letter");
        letter.addShape(new Multiline(0, 0, 0, 2));
        CompareDetailsResult result = new CompareDetailsResult(letter, letter,
                Collections.<ShapeCompare>emptyList(), 0, overall + 10, 0, 0);
        return new CompletedSign(result).getCompareSimilarityNote();
    }
}
