/*
 * Checks Arc bounds and transforms through signs: a zero-sweep arc parsed from the repo notation
 * has bounds that shrink to its start point, and in a D-shaped sign the arc still starts at the
 * bar's top after a shift by (1,1) and a zoom by 2, in either order.
 */
package eu.fenteno.mw.shapes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import eu.fenteno.mw.shapes.repo.SignRepo;

public class ArcTest {

    /**
     * The timeout fails the test if the bounds of a zero sweep aren't computed within 10 seconds.
     */
    @Test(timeout = 10000)
    public void zeroSweepArcHasTheBoundsOfItsPoint() {
        Sign sign = new Sign("dot");
        sign.addShape(SignRepo.parseShape("A[0,0,1,2;45,0]"));
        RectF bounds = sign.getBounds();
        PointF p = sign.getShapeList().get(0).getStart();
        assertEquals(p.x, bounds.leftTop.x, 1e-5f);
        assertEquals(p.y, bounds.leftTop.y, 1e-5f);
        assertEquals(p.x, bounds.rightBottom.x, 1e-5f);
        assertEquals(p.y, bounds.rightBottom.y, 1e-5f);
    }

    @Test
    public void arcsMoveWithTheLinesInEitherTransformOrder() {
        // D: the arc starts at the top of its bar.
        Sign d = new Sign("D");
        d.addShape(SignRepo.parseShape("L[0,0][0,2]"));
        // Bounds -1..1 by 0..2 give centre (0,1) and radius 1; at 270 degrees cos is 0 and sin is
        // -1, so the start is (0,0), the bar's top.
        d.addShape(SignRepo.parseShape("A[-1,0,1,2;270,180]"));
        for (boolean shiftThenZoom : new boolean[] {true, false}) {
            // shiftThenZoom picks the order, and both orders must move arc and line alike.
            Sign moved = d.transform(new PointF(1, 1), 2, shiftThenZoom);
            PointF barTop = moved.getShapeList().get(0).getStart();
            PointF arcStart = moved.getShapeList().get(1).getStart();
            assertEquals("x, shiftThenZoom " + shiftThenZoom, barTop.x, arcStart.x, 1e-5f);
            assertEquals("y, shiftThenZoom " + shiftThenZoom, barTop.y, arcStart.y, 1e-5f);
        }
    }
}
