package eu.fenteno.mw.shapes;

/**
 * Common contract of every drawable geometry piece: lines, arcs and composites of them. Bounds,
 * ids and sources belong to ComparableShape.
 */
public interface Shape {

    PointF getStart();

    PointF getEnd();

    /**
     * Compact form for logs, e.g. "L[0,0]-[1,2]]".
     */
    String toStringShort();

    String toSVG();

    float getLength();

    /**
     * Same geometry walked the other way round, so the end becomes the start.
     */
    Shape revert();

    /**
     * Sign casts the clone of a ComparableShape back to ComparableShape, so clones must keep that
     * type.
     */
    Shape cloneShape();

    /**
     * Returns a new shape with every point moved as PointF.transform does; the original is left
     * unchanged.
     */
    Shape transform(PointF shift, float zoom, boolean shiftThenZoom);
}
