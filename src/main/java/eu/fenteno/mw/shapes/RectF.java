package eu.fenteno.mw.shapes;

/**
 * Axis-aligned rectangle given by its left-top and right-bottom corners, with y growing
 * downwards. Compared by value, because Arc uses it in equals and hashCode.
 */
public class RectF {

    /**
     * The corners are final but their coordinates are public. Changing them changes equals and
     * hashCode of a rectangle already held in a hash set.
     */
    public final PointF leftTop;
    public final PointF rightBottom;

    /**
     * No order is enforced: with left > right the width is negative.
     */
    public RectF(float left, float top, float right, float bottom) {
        this.leftTop = new PointF(left, top);
        this.rightBottom = new PointF(right, bottom);
    }

    /**
     * Deep copy: the corners are new points.
     */
    public RectF(RectF copy) {
        this(copy.leftTop.x, copy.leftTop.y, copy.rightBottom.x, copy.rightBottom.y);
    }

    public float getWidth() {
        return rightBottom.x - leftTop.x;
    }

    public float getHeight() {
        return rightBottom.y - leftTop.y;
    }

    /**
     * Width times height, so 0 for a purely horizontal or vertical line.
     */
    public float getAreaSize() {
        // Signed: negative when just one of width and height is negative.
        return getWidth() * getHeight();
    }

    public PointF getCenter() {
        // E.g. [0,0][2,4] gives (1,2).
        return new PointF((leftTop.x + rightBottom.x) / 2, (leftTop.y + rightBottom.y) / 2);
    }

    /**
     * Smallest rectangle holding both; neither input changes.
     */
    public RectF merge(RectF other) {
        // Also covers the gap between disjoint rectangles, e.g. [0,0][1,1] and [3,3][4,4] give
        // [0,0][4,4].
        return new RectF(Math.min(leftTop.x, other.leftTop.x), Math.min(leftTop.y, other.leftTop.y),
                Math.max(rightBottom.x, other.rightBottom.x),
                Math.max(rightBottom.y, other.rightBottom.y));
    }

    /**
     * Inclusive test: points on the border are within.
     */
    public boolean isWithin(PointF p) {
        return p.x >= leftTop.x && p.x <= rightBottom.x && p.y >= leftTop.y && p.y <= rightBottom.y;
    }

    /**
     * Hit test that includes the left and top borders but not the right and bottom ones, so a
     * point on the edge between two neighbouring tiles hits only one of them.
     */
    public boolean contains(PointF p) {
        return p.x >= leftTop.x && p.x < rightBottom.x && p.y >= leftTop.y && p.y < rightBottom.y;
    }

    /**
     * True when other lies wholly inside this rectangle; shared borders count as inside.
     */
    public boolean contains(RectF other) {
        return other.leftTop.x >= leftTop.x && other.rightBottom.x <= rightBottom.x
                && other.leftTop.y >= leftTop.y && other.rightBottom.y <= rightBottom.y;
    }

    /**
     * Common part of both rectangles when their borders cross; null when they are disjoint or
     * when one lies wholly inside the other.
     */
    public RectF intersect(RectF other) {
        float left = Math.max(leftTop.x, other.leftTop.x);
        float top = Math.max(leftTop.y, other.leftTop.y);
        float right = Math.min(rightBottom.x, other.rightBottom.x);
        float bottom = Math.min(rightBottom.y, other.rightBottom.y);
        // Touching rectangles pass and give a zero-width strip: [0,0][1,1] and [1,0][2,1] give
        // [1,0][1,1]. Equal rectangles contain each other and give null.
        if (left > right || top > bottom || contains(other) || other.contains(this)) {
            return null;
        }
        return new RectF(left, top, right, bottom);
    }

    /**
     * Moves both corners with PointF.transform, always shifting before zooming.
     */
    public RectF transform(PointF shift, float zoom) {
        // A negative zoom leaves left > right.
        PointF newLeftTop = leftTop.transform(shift, zoom, true);
        PointF newRightBottom = rightBottom.transform(shift, zoom, true);
        return new RectF(newLeftTop.x, newLeftTop.y, newRightBottom.x, newRightBottom.y);
    }

    /**
     * Compact "[left,top][right,bottom]", e.g. "[0,0][1,2]".
     */
    public String toShortString() {
        return leftTop.toShortString() + rightBottom.toShortString();
    }

    @Override
    public String toString() {
        return "RectF(" + leftTop.x + ", " + leftTop.y + ", " + rightBottom.x + ", "
                + rightBottom.y + ")";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // floatToIntBits matches equals: 0.0 and -0.0 differ, and NaN equals NaN.
        result = prime * result + Float.floatToIntBits(leftTop.x);
        result = prime * result + Float.floatToIntBits(leftTop.y);
        result = prime * result + Float.floatToIntBits(rightBottom.x);
        result = prime * result + Float.floatToIntBits(rightBottom.y);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        RectF other = (RectF) obj;
        // Exact, unlike PointF.equalsFloat; corners that differ only by rounding make unequal
        // rectangles.
        return Float.floatToIntBits(leftTop.x) == Float.floatToIntBits(other.leftTop.x)
                && Float.floatToIntBits(leftTop.y) == Float.floatToIntBits(other.leftTop.y)
                && Float.floatToIntBits(rightBottom.x) == Float.floatToIntBits(other.rightBottom.x)
                && Float.floatToIntBits(rightBottom.y) == Float.floatToIntBits(other.rightBottom.y);
    }
}
