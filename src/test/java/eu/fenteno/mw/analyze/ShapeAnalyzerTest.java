package eu.fenteno.mw.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eu.fenteno.mw.analyze.detail.AcceptedDrawingRect;
import eu.fenteno.mw.analyze.detail.CompletedSign;
import eu.fenteno.mw.analyze.detail.SignDetailComparer;
import eu.fenteno.mw.analyze.util.CompareMaxTimeExceededException;
import eu.fenteno.mw.analyze.util.DefaultMaxTimeChecker;
import eu.fenteno.mw.analyze.util.StandardShapeComparator;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;

/**
 * The Latin letters as shipped, graded as DrawingDrawState grades a drawing: the sign detail
 * comparer with its time limit and accepted area, and the note the NoteDisplayState shows.
 */
public class ShapeAnalyzerTest {

    /**
     * Loaded once for the class and cleared after it.
     */
    private static SignRepo letters;

    @BeforeClass
    public static void loadLetters() throws IOException {
        // as BaseActivity loads the module's letters
        try (InputStream in = new FileInputStream("src/main/assets/shapes/char_lat_light.prop")) {
            // A path relative to the working directory, so the tests must run from the module's
            // directory.
            letters = SignRepo.getInstance(in, false);
        }
    }

    @AfterClass
    public static void resetRepo() {
        SignRepo.setInstance(null);
    }

    @Test
    public void aDrawingOfALettersOwnStrokesIsAMatch() {
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            CompletedSign graded = grade(strokesOf(letter), letter);
            // Nothing suggested means every shape of the letter was matched.
            assertTrue(letter + " has something left to draw",
                    graded.getShapes(CompletedSign.CompletionType.SUGGESTION,
                            CompletedSign.CompletionType.CURRENT_SUGGESTION).isEmpty());
            // Over 70 is a similarity above 0.70 after rounding to percent.
            assertTrue(letter + " graded " + note(graded), note(graded) > 70);
        }
    }

    @Test
    public void aDrawingOfAnotherLetterIsNone() {
        List<String> matches = new ArrayList<>();
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            for (char other = 'A'; other <= 'Z'; other++) {
                // A letter graded against itself is left to the test above.
                CompletedSign graded = other == letter ? null : grade(strokesOf(other), letter);
                if (graded != null && note(graded) > 70) {
                    matches.add(other + " as " + letter);
                }
            }
        }
        // Known likes: an arc is held to the letter's by its start only, so P's bowl passes for
        // D's and the other way round; A's legs and V's lean less than SAME_SHAPE_MAX from H's
        // stems and X's strokes, and only their ends tell them apart.
        assertEquals(Arrays.asList("P as D", "A as H", "D as P", "V as X"), matches);
    }

    @Test
    public void anglesAreComparedTheShortWayRound() {
        ShapeAnalyzer analyzer = new ShapeAnalyzer();
        // bars 10 degrees either side of the horizontal, each drawn either way
        Line rising = new Line(0, 0.17633f, 1, 0), falling = new Line(0, 0, 1, 0.17633f);
        for (Line a : Arrays.asList(rising, rising.revert())) {
            for (Line b : Arrays.asList(falling, falling.revert())) {
                // Reversing either line must leave the 20, so the drawing direction does not
                // count.
                assertEquals(a + " to " + b, 20, analyzer.compareLines(a, b), 0.1);
            }
        }
        // bowls starting 5 degrees either side of 0, where J's and U's start
        RectF bounds = new RectF(0, 1, 1, 2);
        // 355 and 5 are 10 degrees apart the short way, not 350; the comparator gives 2 for them.
        assertEquals(2, new StandardShapeComparator(analyzer).compareShapesBothDirections(
                new Arc(355, 180, bounds), new Arc(5, 180, bounds)).getResult(), 0.01);
    }

    @Test
    public void manyEquallyPlacedCombinationsAreRankedByPosition() {
        // five bars drawn for a sign of three: hundreds of combinations, many of equal value
        Sign bars = new Sign("bars"), drawing = new Sign("drawing");
        for (int i = 0; i < 3; i++) {
            bars.addShape(new Multiline(0, i, 1, i));
        }
        for (int i = 0; i < 5; i++) {
            // Bars at 0, 0.5, 1, 1.5 and 2: three lie exactly on the sign's bars at 0, 1 and 2.
            drawing.addShape(new Multiline(0, i / 2f, 1, i / 2f));
        }
        ShapeAnalyzer.DrawingContext ctx = new ShapeAnalyzer.DrawingContext(drawing, false, false);
        // With the absolute position compared, bars off the sign's places cost more.
        ctx.setCompareAbsolutePosition(true);
        List<CompareDetailsResult> results = new ShapeAnalyzer().compareShapes(ctx, bars);
        for (int i = 1; i < results.size(); i++) {
            // The results must come ordered by compare result plus addon, ascending.
            assertTrue(positionValue(results.get(i - 1)) <= positionValue(results.get(i)));
        }
    }

    private static float positionValue(CompareDetailsResult result) {
        return result.getCompareResult() + result.getOverallValueAddon();
    }

    private static CompletedSign grade(Sign drawing, char letter) {
        SignDetailComparer comparer = new SignDetailComparer(new ShapeAnalyzer());
        // The 2000 limit ends a long comparison, and a timeout fails the test.
        comparer.setCompareMaxTimeChecker(new DefaultMaxTimeChecker(2000));
        // the accepted area DrawingDrawState derives from a 320 x 414 canvas
        comparer.setAcceptedDrawingArea(new AcceptedDrawingRect(new RectF(-1.24f, -0.75f, 2.24f, 2.75f)));
        try {
            // Graded against one letter only, so any suggestion is for that letter.
            return comparer.suggest(drawing, Collections.singletonList(letters.getCharShapes(letter)));
        } catch (CompareMaxTimeExceededException e) {
            throw new AssertionError(e);
        }
    }

    private static int note(CompletedSign graded) {
        // Similarity to percent: 0.705 rounds to 71 and passes the > 70 check.
        return Math.round(graded.getSimilarityNote() * 100);
    }

    /** The letter's shapes as a drawing: new shapes, as the drawing state makes them. */
    private static Sign strokesOf(char letter) {
        Sign drawing = new Sign("drawing");
        for (ComparableShape shape : letters.getCharShapes(letter).getShapeList()) {
            // Only arcs and multilines are expected; any other shape type fails the cast.
            drawing.addShape(shape instanceof Arc ? new Arc((Arc) shape) : new Multiline((Multiline) shape));
        }
        return drawing;
    }
}
