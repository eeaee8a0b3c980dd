/*
 * Loads small property texts into a fresh SignRepo, not the singleton, and checks how keys and
 * shape strings are read. The first test covers hex and decimal char codes, lines, arcs, a
 * parenthesised composite, a variant key, a group and the lookups built on them. The second checks
 * that malformed shapes throw IllegalArgumentException and that a key whose code is no number is
 * skipped.
 */
package eu.fenteno.mw.shapes.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.Sign;

public class SignRepoTest {

    private static SignRepo load(String... lines) {
        SignRepo repo = new SignRepo();
        repo.loadFromProperties(new ByteArrayInputStream(
                String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1)));
        return repo;
    }

    @Test
    public void readsLinesArcsCompositesGroupsAndCategories() {
        // 0x41 is hex for A (65), 79 is decimal for O, 0x50 is P, and 0x99 names no sign loaded
        // here.
        SignRepo repo = load(
                "ch.0x41=L[0.5,0][0,2] L[0.5,0][1,2] L[0.2,1.2][0.8,1.2]",
                "ch.79=A[0,0,1,2;270,-360]",
                "ch.0x50=(L[0,0][0,2] L[0,2][1,2]) A[-1,0,1,1;270,180]",
                "ch.0x50.s1=L[0,0][0,2]",
                "group.paid=0x50,79,0x99");

        Sign a = repo.getCharShapes('A');
        assertEquals(65, a.getCharCode());
        assertEquals(3, a.getShapeList().size());
        // Index 2 is the third line of the 0x41 entry, the crossbar from x 0.2 to 0.8.
        Multiline bar = (Multiline) a.getShapeList().get(2);
        assertEquals(0.2f, bar.getStart().x, 0f);
        assertEquals(0.8f, bar.getEnd().x, 0f);

        Arc o = (Arc) repo.getCharShapes('O').getShapeList().get(0);
        // A negative sweep is kept as written.
        assertEquals(-360f, o.sweepAngle, 0f);
        assertTrue(repo.getCharShapes('O').hasArc());

        // The composite of two lines is one shape, the arc another; the simple variant sorts first.
        Sign p = repo.getCharShapes('P');
        assertEquals(2, p.getShapeList().size());
        assertTrue(p.getShapeList().get(1) instanceof Arc);
        // P's category lists the s1 variant ahead of the main entry.
        assertEquals(Arrays.asList("0x50.s1", "0x50"), ids(repo.getSignsForCategory('P', null)));

        assertTrue(p.isGroup("paid"));
        assertTrue(repo.getCharShapes('O').isGroup("paid"));
        assertFalse(a.isGroup("paid"));
        // Of the three codes in group.paid, the group holds two, P and O as the isGroup checks
        // above show, while 0x99 matches no loaded sign.
        assertEquals(2, repo.getGroups().get(0).size());

        // Main signs only: the 0x50.s1 variant adds no entry, which leaves 65, 79 and 80.
        assertEquals(Arrays.asList(65, 79, 80), codes(repo.getAllSignsMain()));
        // Filtered to signs with arcs, A's slot stays empty.
        assertEquals(Arrays.asList(null, repo.getCharShapes('O'), p), Arrays.asList(repo.getAllCharShapes(true)));
        // One slot per character: index 0 is P, 1 is A, 2 is the space, which has no sign, and 3
        // is X, also absent here.
        List<Sign> text = repo.getMainSignsForText("PA X");
        assertEquals(a, text.get(1));
        assertNull(text.get(2));
    }

    @Test
    public void refusesMalformedShapes() {
        // A negative coordinate, a line with three points, a negative start angle and an unknown
        // shape letter.
        for (String bad : new String[] {"L[-0.1,0][1,2]", "L[0,0][1,1][2,2]", "A[0,0,1,2;-90,180]", "Q[0,0]"}) {
            try {
                load("ch.0x41=" + bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException e) {
                // the code refuses it
            }
        }
        // A key whose code is no number is skipped, the rest is read.
        SignRepo repo = load("ch.x41=L[0,0][1,1]", "ch.0x42=L[0,0][0,2]");
        // Only 0x42, code 66, is left.
        assertEquals(Arrays.asList(66), codes(repo.getAllSignsMain()));
    }

    private static List<String> ids(List<Sign> signs) {
        return Arrays.asList(signs.stream().map(Sign::getId).toArray(String[]::new));
    }

    private static List<Integer> codes(Sign[] signs) {
        return Arrays.asList(Arrays.stream(signs).map(Sign::getCharCode).toArray(Integer[]::new));
    }
}
