package eu.fenteno.mw.analyze.util;

import eu.fenteno.mw.analyze.ShapeAnalyzer;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.util.ShapeUtils;

/**
 * Grows arc diff if arcs are different. And padds it even more, if one is flat and another one is elliptical.
 */
public class ArcPartShapeComparator extends StandardShapeComparator {

    public ArcPartShapeComparator(ShapeAnalyzer shapeAnalyzer) {
        super(shapeAnalyzer);
    }

    @Override
    protected float compareArcs(Arc _a1, Arc _a2) {
        // Arc differences are scaled down and then padded by how far the width-to-height ratios
        // differ: ratios 2 and 1 add |2/1 - 1| * 30 = 30. A zero height gives an infinite or NaN
        // ratio.
        float result = ShapeUtils.getArcDiff(_a1, _a2) / 5;
        float s1 = _a1.bounds.getWidth() / _a1.bounds.getHeight();
        float s2 = _a2.bounds.getWidth() / _a2.bounds.getHeight();
        return result + Math.abs(s1 / s2 - 1) * 30;
    }
}
