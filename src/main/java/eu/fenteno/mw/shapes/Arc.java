/*
 * Models an elliptical arc by its bounding rectangle, a start angle and a signed sweep, all in
 * degrees, and turns it into chains of Line segments when a polyline is needed. The semi-axes a
 * and b are derived once from the bounds in the constructor. Every point on the arc comes from
 * ShapeUtils.calculateEllipsePoint with those axes and the rectangle's top-left corner.
 * interpolate gives an even chord chain, used for length and, unless an original polyline is
 * attached, for getAsLine; interpolateRough gives a coarse chain through quadrant angles, used for
 * effective bounds. Angle helpers normalize angles, flip the sweep direction and test whether an
 * angle lies on the arc.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

public class Arc implements ComparableShape {

    /**
     * Start and sweep are in degrees; a negative sweep runs the other way, and the constructor
     * does not bring either into any range.
     */
    public float startAngle;
    public float sweepAngle;
    /**
     * Semi-axes set only by the constructor from the bounds given there; they are not recomputed
     * when bounds is reassigned or its corners change.
     */
    public float a;
    public float b;
    public RectF bounds;
    /**
     * Polyline this arc was fitted from, if any; getAsLine prefers it, and the copy constructor,
     * cloneShape, transform and revert do not carry it.
     */
    private Multiline originalShape;
    private float deviation;

    private ComparableShape[] source;

    /**
     * Half the rectangle's width and height become a and b: bounds (0,0)-(10,4) gives a = 5, b =
     * 2. The rectangle itself is kept by reference.
     */
    public Arc(float startAngle, float sweepAngle, RectF bounds) {
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.bounds = bounds;
        this.b = (bounds.rightBottom.y - bounds.leftTop.y) / 2;
        this.a = (bounds.rightBottom.x - bounds.leftTop.x) / 2;
    }

    /**
     * Copies the angles and builds a new RectF from the corner values; originalShape, source and
     * deviation are not copied.
     */
    public Arc(Arc copy) {
        this(copy.startAngle, copy.sweepAngle,
                new RectF(copy.bounds.leftTop.x, copy.bounds.leftTop.y,
                        copy.bounds.rightBottom.x, copy.bounds.rightBottom.y));
    }

    public Arc(float startAngle, float sweepAngle, RectF bounds, Multiline originalShape) {
        this(startAngle, sweepAngle, bounds);
        this.originalShape = originalShape;
    }

    @Override
    public PointF getStart() {
        return ShapeUtils.calculateEllipsePoint(startAngle, a, b, bounds.leftTop);
    }

    @Override
    public PointF getEnd() {
        return ShapeUtils.calculateEllipsePoint(startAngle + sweepAngle, a, b, bounds.leftTop);
    }

    @Override
    public RectF getBounds() {
        return this.bounds;
    }

    @Override
    public RectF getEffectiveBounds() {
        // Bounds of the coarse quadrant-chord chain, so the box follows the covered part of the
        // curve rather than the whole rectangle.
        return interpolateRough().getBounds();
    }

    @Override
    public String getId() {
        return "dummyId";
    }

    @Override
    public String toSVG() {
        return null;
    }

    @Override
    public float getLength() {
        // Approximated by summing 32 equal-angle chords, which comes out slightly shorter than the
        // true curve.
        return interpolate(32).getLength();
    }

    @Override
    public Arc revert() {
        // Same curve traversed backwards: start 30, sweep 90 becomes start 120, sweep -90.
        // originalShape and source are not passed on.
        return new Arc((startAngle + sweepAngle) % 360, -sweepAngle, bounds);
    }

    @Override
    public ComparableShape[] getSource() {
        return source;
    }

    @Override
    public void setSource(ComparableShape... source) {
        this.source = ShapeUtils.getShapeSources(source);
    }

    @Override
    public Arc cloneShape() {
        return new Arc(startAngle, sweepAngle, new RectF(bounds.leftTop.x, bounds.leftTop.y,
                bounds.rightBottom.x, bounds.rightBottom.y));
    }

    @Override
    public Arc transform(PointF shift, float zoom, boolean shiftThenZoom) {
        // Both corners move as a line's ends do with the same arguments; originalShape is dropped.
        PointF leftTop = bounds.leftTop.transform(shift, zoom, shiftThenZoom);
        PointF rightBottom = bounds.rightBottom.transform(shift, zoom, shiftThenZoom);
        return new Arc(startAngle, sweepAngle, new RectF(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y));
    }

    @Override
    public String toString() {
        String s = originalShape == null ? "" : ", orig: " + originalShape.toStringShort();
        return "A[" + startAngle + ", " + sweepAngle + ", " + bounds.toShortString() + s + "]";
    }

    @Override
    public String toStringShort() {
        return toString();
    }

    /**
     * Uses the same three fields as equals, so equal arcs hash alike; originalShape, source and
     * deviation play no part.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bounds == null) ? 0 : bounds.hashCode());
        result = prime * result + Float.floatToIntBits(startAngle);
        result = prime * result + Float.floatToIntBits(sweepAngle);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Arc other = (Arc) obj;
        if (bounds == null) {
            if (other.bounds != null)
                return false;
        } else if (!bounds.equals(other.bounds))
            return false;
        // floatToIntBits makes NaN equal NaN but 0.0 differ from -0.0, so arcs with sweeps 0 and
        // -0 are not equal.
        if (Float.floatToIntBits(startAngle) != Float.floatToIntBits(other.startAngle))
            return false;
        if (Float.floatToIntBits(sweepAngle) != Float.floatToIntBits(other.sweepAngle))
            return false;
        return true;
    }

    @Override
    public void trimNulllengthShapes() {
    }

    public Multiline getOriginalShape() {
        return originalShape;
    }

    public void setOriginalShape(Multiline originalShape) {
        this.originalShape = originalShape;
    }

    @Override
    public Multiline getAsLine() {
        // An attached original polyline wins over a fresh 32-chord approximation.
        return originalShape != null ? originalShape : interpolate(32);
    }

    /**
     * Splits the sweep into stepsCount equal angle steps: sweep 90 with 32 steps gives 2.8125
     * degrees each. Each chord starts at the previous chord's end, so neighbours share a point
     * object; a stepsCount of 0 yields an empty chain.
     */
    public Multiline interpolate(int stepsCount) {
        Multiline result = new Multiline();
        float step = sweepAngle / stepsCount;
        PointF localStart, localEnd;
        for (int i = 0; i < stepsCount; i++) {
            float angle = startAngle + i * step;
            localStart = i > 0 ? result.getShape(i - 1).getEnd() :
                    ShapeUtils.calculateEllipsePoint(angle, a, b, bounds.leftTop);
            localEnd = ShapeUtils.calculateEllipsePoint(angle + step, a, b, bounds.leftTop);
            result.addShape(new Line(localStart, localEnd));
        }
        return result;
    }

    /**
     * Interpolates without any additional vertices (straight lines from 0 to 90, 90 to 180, 180 to 270 or 270 to 360)
     */
    public Multiline interpolateRough() {
        Multiline result = new Multiline();
        float angle = this.startAngle;
        // Counting starts at the rounded start angle and moves one degree at a time in the sweep's
        // direction until it reaches a multiple of 90.
        int nextAngle = Math.round(angle);
        PointF localStart, localEnd;
        // A zero sweep steps forward, so it reaches the next quadrant angle and ends with one chord.
        int step = sweepAngle < 0 ? -1 : 1;
        int i = 0;
        while (true) {
            nextAngle += step;
            if (nextAngle % 90 != 0) {
                continue;
            }
            // Java's % keeps the sign, so with a negative sweep this can hold -90, -180 or -270.
            nextAngle %= 360;
            // Once the next quadrant angle falls outside the arc, one last chord goes to the arc's
            // end point and the loop stops. Example: start 10, sweep 200 gives chords 10 to 90 and
            // 90 to 180, and when 270 tests outside, the last chord runs from 180 to the point at
            // 210.
            if (!isAngleWithin(nextAngle)) {
                localStart = i > 0 ? result.getShape(i - 1).getEnd() : getStart();
                result.addShape(new Line(localStart, getEnd()));
            } else {
                localStart = i > 0 ? result.getShape(i - 1).getEnd() :
                        ShapeUtils.calculateEllipsePoint(angle, a, b, bounds.leftTop);
                localEnd = ShapeUtils.calculateEllipsePoint(nextAngle, a, b, bounds.leftTop);
                result.addShape(new Line(localStart, localEnd));

                angle = nextAngle;
                i++;
                // Stops after four quadrant chords, or when the quadrant angle equals the end
                // angle exactly, since the arc then ends on that chord.
                if (i < 4 && !PointUtils.floatsEqual(angle, startAngle + sweepAngle)) {
                    continue;
                }
            }
            break;
        }
        return result;
    }

    public float getEndAngle() {
        // Start plus sweep reduced by %, which keeps the sign: start 300, sweep -400 gives -100.
        return (startAngle + sweepAngle) % 360;
    }

    public float getNormalizedStartAngle() {
        return normalizeAngle(startAngle);
    }

    /**
     * A sweep that is not positive, zero included, is replaced by an arc that starts at the end
     * angle with the sweep negated and covers the same points. A positive sweep returns this very
     * object; the bounds object is shared and originalShape carried over.
     */
    public Arc normalizeSweepAngle() {
        Arc result = this;
        if (!(sweepAngle > 0)) {
            result =
                    new Arc(getEndAngle(), -sweepAngle, bounds);
            result.setOriginalShape(originalShape);
        }
        return result;
    }

    /**
     * Mirror of normalizeSweepAngle: a sweep that is not negative is flipped to run back from the
     * end angle, otherwise this object is returned.
     */
    public Arc negatizeSweepAngle() {
        Arc result = this;
        if (!(sweepAngle < 0)) {
            result =
                    new Arc(getEndAngle(), -sweepAngle, bounds);
            result.setOriginalShape(originalShape);
        }
        return result;
    }

    public PointF getPointAtAngle(float angle) {
        return getPointAtAngle(angle, true);
    }

    /**
     * The angle is first brought into [0, 360); with withinArc set, an angle not on the arc gives
     * null rather than a point on the full ellipse.
     */
    public PointF getPointAtAngle(float angle, boolean withinArc) {
        angle = normalizeAngle(angle);
        return withinArc && !isAngleWithin(angle) ?
                null : ShapeUtils.calculateEllipsePoint(angle, a, b, bounds.leftTop);
    }

    /**
     * Maps a finite angle into [0, 360): -30 % 360 is -30, plus 360 gives 330; 725 gives 5.
     */
    public static float normalizeAngle(float angle) {
        float result = angle % 360;
        result = result < 0 ? result + 360 : result;
        return result;
    }

    public boolean isAngleWithin(float angle) {
        // The start is also tried 360 below and above, so an arc crossing 0 or 360 still matches
        // angles on either side of the wrap. Both orders of start and end are compared, so a
        // negative sweep is covered too.
        float[] sAngles = new float[]{startAngle, startAngle - 360, startAngle + 360};
        for (int i = 0; i < sAngles.length; i++) {
            if (PointUtils.se(sAngles[i], angle) &&
                    PointUtils.se(angle, sAngles[i] + sweepAngle)
                    || PointUtils.se(sAngles[i] + sweepAngle, angle) &&
                    PointUtils.se(angle, sAngles[i])) {
                return true;
            }
        }
        return false;
    }

    public float getDeviation() {
        return deviation;
    }

    public void setDeviation(float deviation) {
        this.deviation = deviation;
    }
}
