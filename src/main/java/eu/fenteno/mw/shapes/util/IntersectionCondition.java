package eu.fenteno.mw.shapes.util;

/**
 * This sets how far along a line an intersection point may lie and still be accepted.
 */
public enum IntersectionCondition {
    /**
     * Line intersection within the intersecting line itself
     */
    Segments,
    /**
     * Line intersection within the intersecting line and the general direction of the intersecting line
     */
    Forwarding,
    /**
     * Line intersection by the mathematical formula
     */
    All
}
