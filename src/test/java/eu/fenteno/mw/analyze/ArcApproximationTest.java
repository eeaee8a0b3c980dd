package eu.fenteno.mw.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;

/**
 * Arcs grown over the polylines that continue them on a unit circle, and strokes split at their
 * corners.
 */
public class ArcApproximationTest {

    /**
     * The unit circle's bounds; onCircle puts its points on the same circle.
     */
    private static final RectF CIRCLE = new RectF(-1, -1, 1, 1);

    private final ArcApproximation approximation = new ArcApproximation();

    @Test
    public void anArcGrowsOverAPolylineWithShortSkippedSegments() {
        // Sweeps 0 to 90 and so ends where the polyline begins.
        Arc arc = new Arc(0, 90, CIRCLE, onCircle(0, 90));
        // the short segments 110-111 and 130-131 lie between two rays and are hit by none
        ArcApproximation.ArcAndTail grown = approximation.checkForArcContinuation(arc,
                onCircle(90, 100, 110, 111, 120, 130, 131, 140, 150));
        assertTrue(grown.changedArc);
        // A sweep beyond 140 means the arc reached past the skipped segments toward 150.
        assertTrue(grown.arc.toString(), grown.arc.sweepAngle > 140);
    }

    @Test
    public void anArcGrowsOverEachPolylineBeforeIt() {
        List<ComparableShape> shapes = new ArrayList<>();
        shapes.add(onCircle(20, 30, 40, 50, 60));
        // The polylines meet at 60, and the second ends at 90, where the arc starts.
        shapes.add(onCircle(60, 70, 80, 90));
        shapes.add(new Arc(90, 90, CIRCLE, onCircle(90, 180)));
        assertTrue(approximation.spreadArc(shapes));
        // Both polylines are taken into the arc.
        assertEquals(1, shapes.size());
        // A start below 30 means the arc grew back over the first polyline, toward 20.
        assertTrue(shapes.get(0).toString(), ((Arc) shapes.get(0)).startAngle < 30);
    }

    @Test
    public void mirroredStrokesAreSplitAtTheSameCorner() {
        // N from the bottom left and its mirror image from the bottom right: up a stem, along
        // the diagonal, up the other stem; both part after the first stem
        for (Multiline stroke : new Multiline[] {
                new Multiline(0, 2, 0, 0, 1, 2, 1, 0), new Multiline(1, 2, 1, 0, 0, 2, 0, 0)}) {
            Sign drawing = new Sign("drawing");
            drawing.addShape(stroke);
            List<ComparableShape> parts = approximation.desegmentUsingBigAngle(drawing).getShapeList();
            assertEquals(stroke.toString(), 2, parts.size());
            // The first part is the single segment of the first stem.
            assertEquals(1, ((Multiline) parts.get(0)).getShapesCount());
        }
    }

    /** A polyline through the points of the unit circle at the given angles (0 right, 90 down). */
    private static Multiline onCircle(double... degrees) {
        PointF[] points = new PointF[degrees.length];
        for (int i = 0; i < degrees.length; i++) {
            double radians = Math.toRadians(degrees[i]);
            points[i] = new PointF((float) Math.cos(radians), (float) Math.sin(radians));
        }
        return new Multiline(points);
    }
}
