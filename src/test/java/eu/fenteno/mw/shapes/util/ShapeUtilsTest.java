package eu.fenteno.mw.shapes.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;

/** Splitting, joining and measuring drawn polylines (settings as in shape_analyzer.conf). */
public class ShapeUtilsTest {

    @Test
    public void desegmentKeepsEachSegmentOnceAndInOrder() {
        // a stroke shorter than the carlic size is dropped, the other stroke stays
        Sign withADot = ShapeUtils.desegment(new Sign("d", Arrays.<ComparableShape>asList(
                new Multiline(0, 0, 0.05f, 0), new Multiline(0, 0, 0, 1))));
        assertEquals(1, withADot.getShapeList().size());

        // short turned segments that add up to the notable length split the stroke
        Line a = new Line(0, 0, 0.5f, 0), s1 = new Line(0.5f, 0, 0.5f, 0.02f),
                s2 = new Line(0.5f, 0.02f, 0.5f, 0.04f), s3 = new Line(0.5f, 0.04f, 0.5f, 0.06f),
                b = new Line(0.5f, 0.06f, 0.5f, 0.6f);
        // The three turned segments are 0.02 long each, 0.06 in all; the split falls before s1, so
        // the turned run opens the second part.
        assertParts(ShapeUtils.desegment(new Multiline(a, s1, s2, s3, b)), Arrays.asList(a), Arrays.asList(s1, s2, s3, b));

        // a short first segment goes into the first part only, before the next segment
        Line f = new Line(0, 0, 0.03f, 0), s = new Line(0.03f, 0, 0.06f, 0),
                l = new Line(0.06f, 0, 0.5f, 0), d = new Line(0.5f, 0, 0.5f, 0.5f);
        // f and s, 0.03 each, stay ahead of l in the first part; the only split is at the turn
        // before d.
        assertParts(ShapeUtils.desegment(new Multiline(f, s, l, d)), Arrays.asList(f, s, l), Arrays.asList(d));
        Line l2 = new Line(0.03f, 0, 0.5f, 0);
        // The same holds with a single short segment ahead of the long one.
        assertParts(ShapeUtils.desegment(new Multiline(f, l2, d)), Arrays.asList(f, l2), Arrays.asList(d));

        // a short turned segment followed by a line without a split stays between its neighbours
        Line z = new Line(0.5f, 0, 0.5f, 0.02f), b2 = new Line(0.5f, 0.02f, 1, 0.02f),
                d2 = new Line(1, 0.02f, 1, 0.5f);
        // z, 0.02 down, stays in the first part between a and b2; the split comes only at the turn
        // before d2.
        assertParts(ShapeUtils.desegment(new Multiline(a, z, b2, d2)), Arrays.asList(a, z, b2), Arrays.asList(d2));
    }

    @Test
    public void joinTakesStrokesThatGoOnSmoothlyAndNotFolds() {
        // start to start and end to end, going on in a straight line
        assertEquals(1, joined(new Multiline(0.5f, 0, 1, 0), new Multiline(0.5f, 0, 0, 0)));
        // End to end, with both strokes ending at x 0.5.
        assertEquals(1, joined(new Multiline(0, 0, 0.5f, 0), new Multiline(1, 0, 0.5f, 0)));
        // start to start and end to end, folding back over each other
        assertEquals(2, joined(new Multiline(0, 0, 1, 0), new Multiline(0, 0, 1, 0.1f)));
        assertEquals(2, joined(new Multiline(0, 0, 1, 0), new Multiline(0, 0.1f, 1, 0)));
    }

    @Test
    public void anglesAreAveragedTheShortWayRound() {
        // 10 and 350 lie 20 apart across zero; their mean is 0, not 180.
        assertEquals(0, ShapeUtils.avgAngle(10, 0.5f, 350, 0.5f), 0.001);
        assertEquals(0, ShapeUtils.avgAngle(350, 0.5f, 10, 0.5f), 0.001);
        // With weights 0.75 and 0.25, the mean is 10 - 20 * 0.25 = 5.
        assertEquals(5, ShapeUtils.avgAngle(10, 0.75f, 350, 0.25f), 0.001);
        // up (90), length 3, and left a little down (354.3), length 1: pulled by -95.7 / 4
        float avg = ShapeUtils.calculateAvgAngle(new Multiline(new Line(0, 0, 0, -3), new Line(0, -3, -1, -2.9f)));
        // 90 - 95.7 / 4 = 66.1, which is within the 0.5 tolerance of 66.
        assertEquals(66, avg, 0.5);
        // arcs whose starts lie either side of zero
        RectF bounds = new RectF(0, 0, 1, 1);
        // Starts of 355 and 5 lie 10 apart across zero; a plain subtraction would give about 350
        // instead of 5.
        assertEquals(5, ShapeUtils.getArcDiff(new Arc(355, 90, bounds), new Arc(5, 90, bounds)), 0.001);
    }

    @Test
    public void cutLineCutsLongerLinesOnly() {
        Line line = new Line(0, 0, 1, 0);
        // The cut keeps the start; the end moves to 0.5 along the line.
        Line cut = ShapeUtils.cutLine(line, 0.5f);
        assertEquals(0.5f, cut.getEnd().x, 0.001);
        assertEquals(0, cut.getEnd().y, 0.001);
        assertEquals(1, ShapeUtils.cutLine(line, 2).getLength(), 0.001);
    }

    @Test
    public void theNearestArcAngleOfAPointBesideTheArcIsItsSide() {
        Arc circle = new Arc(0, 360, new RectF(0, 0, 2, 2));
        // The circle has radius 1 round (1, 1); (3, 1) lies straight to its right.
        assertEquals(0, ShapeUtils.findNearestArcAngleForPoint(new PointF(3, 1), circle), 0.001);
        // The direction from the centre to (-1, 1.5) is about 166, yet the left side, 180, is
        // expected.
        assertEquals(180, ShapeUtils.findNearestArcAngleForPoint(new PointF(-1, 1.5f), circle), 0.001);
        // 90 lies towards +y.
        assertEquals(90, ShapeUtils.findNearestArcAngleForPoint(new PointF(1, 2.5f), circle), 0.001);
    }

    private static int joined(Multiline s1, Multiline s2) {
        // Gives the number of strokes left after joining: 1 when they were joined, 2 when not.
        return ShapeUtils.join(new Sign("d", Arrays.<ComparableShape>asList(s1, s2))).getShapeList().size();
    }

    @SafeVarargs
    private static void assertParts(List<Multiline> parts, List<Line>... expected) {
        List<List<Line>> actual = new ArrayList<>();
        for (Multiline part : parts) {
            actual.add(part.getShapes());
        }
        // Parts are compared by their segments, in order, so moving a segment to the other part
        // fails.
        assertEquals(Arrays.asList(expected), actual);
    }
}
