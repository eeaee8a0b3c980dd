/*
 * Pairs a drawing shape with the sign shape it was compared to and keeps the CompareResult of that
 * comparison. compareTo and getCompareResult rank pairs by that result's score, and isSame applies
 * a threshold from Conf. The direction flag stays false until calculateSameDirection is called.
 */
package eu.fenteno.mw.analyze;

import eu.fenteno.mw.analyze.util.CompareResult;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.util.ShapeUtils;

/**
 * Result of comparing shape to shape
 */
public class ShapeCompare implements Comparable<ShapeCompare> {
    private final float SAME_SHAPE_MAX = Conf.getF("SAME_SHAPE_MAX");
    private ComparableShape drawingShape;
    private ComparableShape charShape;
    private CompareResult compareResult;
    private boolean sameDirection;

    public ShapeCompare(ComparableShape drawingShape, ComparableShape charShape,
                        CompareResult compareResult) {
        this.drawingShape = drawingShape;
        this.charShape = charShape;
        this.compareResult = compareResult;
    }

    @Override
    public int compareTo(ShapeCompare another) {
        // Scaled by 100 and truncated, so scores within 0.01 of each other tie, e.g. 0.305 against
        // 0.3 gives 0.
        return (int) (100 * (compareResult.getResult() - another.compareResult.getResult()));
    }

    @Override
    public String toString() {
        return "ShapeCompare [compareResult=" + compareResult + ", s1=" + drawingShape.toStringShort() + ", s2="
                + charShape.toStringShort() + "]";
    }

    public boolean isSame() {
        // Two arcs always count as the same; other pairs only when the score is below
        // SAME_SHAPE_MAX, since && binds before ||.
        return drawingShape instanceof Arc && charShape instanceof Arc
                ||  compareResult.getResult() < SAME_SHAPE_MAX;
    }

    public ComparableShape getCharShape() {
        return charShape;
    }

    public float getCompareResult() {
        return compareResult.getResult();
    }

    public CompareResult getCompareResultObject() {
        return compareResult;
    }

    public ComparableShape getDrawingShape() {
        return drawingShape;
    }

    public boolean isSameDirection() {
        return sameDirection;
    }

    public void calculateSameDirection() {
        sameDirection = ShapeUtils.isSameDirection(getCharShape(), getDrawingShape());
    }
}
