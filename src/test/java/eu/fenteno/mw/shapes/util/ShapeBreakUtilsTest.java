package eu.fenteno.mw.shapes.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;

public class ShapeBreakUtilsTest {

    @Test
    public void randomLengthsBreakAPolylineIntoTheAskedPieces() {
        // An L drawn as one stroke of three segments, 2 + 0.99 + 0.01 long; the random shares of
        // the two pieces sum to less than the 3, so the last piece takes the rest.
        Sign sign = new Sign("L");
        sign.addShape(new Multiline(0f, 0f, 0f, 2f, 0.99f, 2f, 1f, 2f));
        List<ComparableShape> pieces = new ShapeBreakUtils().breakSign(sign, 2, false, true);
        assertEquals(2, pieces.size());
        // The second piece must end where the stroke ends, at (1, 2), however the random shares
        // fell.
        PointF end = pieces.get(1).getEnd();
        assertEquals(1f, end.x, 1e-5f);
        assertEquals(2f, end.y, 1e-5f);
        // Together the pieces keep the whole length, 2 + 0.99 + 0.01 = 3; the tolerance is looser
        // because the lengths are summed floats.
        assertEquals(3f, pieces.get(0).getLength() + pieces.get(1).getLength(), 1e-3f);
    }
}
