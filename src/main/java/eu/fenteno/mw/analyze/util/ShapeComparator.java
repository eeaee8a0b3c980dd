package eu.fenteno.mw.analyze.util;

import eu.fenteno.mw.shapes.ComparableShape;

/**
 * Implementations return a lower result for a closer match.
 */
public interface ShapeComparator {

    /**
     * Compares shapes in both directions - those that that we think are first, and ones that we think are second.
     */
    CompareResult compareShapesBothDirections(ComparableShape s1, ComparableShape s2);
}
