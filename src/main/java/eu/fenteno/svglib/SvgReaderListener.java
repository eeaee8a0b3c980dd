package eu.fenteno.svglib;

/**
 * Calls arrive in this order: startSign, then for each path startShape, drawing calls, and
 * endShape, then endSign. All coordinates are already transformed.
 */
public interface SvgReaderListener {
    void startSign(String id, int width, int height);

    void startShape(String id, PathStyle pathStyle);

    void endShape(String id);

    void endSign(String id);

   /**
     * Adds an elliptical arc with the specified ellipse bounding rectangle and
      * start and sweep angle to this path.
     */

    void addArc(float left, float top, float right, float bottom,
                float degreesStart, float degreesSweep);

    /**
     * Moves the current point to the specified location specified by the
     * 2-Dimensional point x, y
     */
    void moveTo(float x, float y);

    /**
     * Closes the current contour. A line will be drawn from the current
     * position to the beginning point of the contour
     */
    void closePath(String id);

    /**
     * Adds a line segment from the current point of this Path, to the specified
     * endpoint x, y. The updated endpoint is then the new "current" point.
     */
    void addLineTo(float x, float y);

    /**
     * Adds a Bezier spline segment from the current point to the specified
     * (x3, y3) point in the Path shape using (x1, y1) and (x2, y2) as Bezier
     * control points (there will be two control point, one around the initial
     * point and the second around the end point).
     */
    void addCubicBezierCurve(float x1, float y1, float x2, float y2, float x3, float y3);

}
