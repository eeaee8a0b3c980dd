package eu.fenteno.mw.shapes;

/**
 * Float point in shape coordinates. Points are shared between shapes, so every operation returns
 * a new point and leaves this one unchanged.
 */
public class PointF {

    /**
     * The origin; it is shared, so nobody may change it.
     */
    public static final PointF NullPoint = new PointF(0, 0);

    /**
     * Public and mutable, so the no-change rule binds only this class's methods.
     */
    public float x;
    public float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies the values; changing the copy leaves the original alone.
     */
    public PointF(PointF copy) {
        this(copy.x, copy.y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Vector from p to this point, i.e. this - p.
     */
    public PointF minus(PointF p) {
        return new PointF(x - p.x, y - p.y);
    }

    public PointF plus(PointF p) {
        return new PointF(x + p.x, y + p.y);
    }

    public PointF neg() {
        return new PointF(-x, -y);
    }

    public float dotProduct(PointF p) {
        return x * p.x + y * p.y;
    }

    /**
     * Direction of this vector in degrees within 0..360, measured like
     * ShapeUtils.calculateEllipsePoint: (1,0) gives 0 and (0,1) gives 90.
     */
    public float getAngle() {
        // atan2 yields -180..180, e.g. (0,-1) gives -90, which is turned into 270 below.
        double angle = Math.toDegrees(Math.atan2(y, x));
        if (angle < 0) {
            angle += 360;
        }
        float result = (float) angle;
        // A tiny negative angle can round up to exactly 360 after the addition.
        return result >= 360 ? 0 : result;
    }

    /**
     * Fresh {x, y} array; callers may change it without moving this point.
     */
    public float[] getCoords() {
        return new float[]{x, y};
    }

    /**
     * Rotates this point about center by angle degrees; a positive angle turns from the x axis
     * towards the y axis.
     */
    public PointF rotate(PointF center, float angle) {
        // E.g. (1,0) rotated about the origin by 90 gives about (0,1); float cos and sin leave
        // small errors.
        double rad = Math.toRadians(angle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float dx = x - center.x;
        float dy = y - center.y;
        return new PointF(center.x + dx * cos - dy * sin, center.y + dx * sin + dy * cos);
    }

    /**
     * The shift is subtracted: shiftThenZoom gives (p - shift) * zoom, otherwise p * zoom - shift.
     */
    public PointF transform(PointF shift, float zoom, boolean shiftThenZoom) {
        if (shiftThenZoom) {
            return new PointF((x - shift.x) * zoom, (y - shift.y) * zoom);
        }
        // E.g. p (2,3), shift (1,1), zoom 2: shifting first gives (2,4), zooming first gives
        // (3,5).
        return new PointF(x * zoom - shift.x, y * zoom - shift.y);
    }

    /**
     * Both coordinates differ by less than 0.001, as in PointUtils.floatsEqual.
     */
    public boolean equalsFloat(PointF p) {
        // Not transitive: two points can each be near a third without being near each other.
        return Math.abs(x - p.x) < 0.001f && Math.abs(y - p.y) < 0.001f;
    }

    /**
     * Compact "[x,y]" with at most three decimals, e.g. "[0.5,2]".
     */
    public String toShortString() {
        return "[" + shortFloat(x) + "," + shortFloat(y) + "]";
    }

    @Override
    public String toString() {
        return "PointF(" + x + ", " + y + ")";
    }

    /**
     * Rounds to three decimals and drops trailing zeros, e.g. 2.0 gives "2" and 0.12345 "0.123".
     */
    static String shortFloat(float value) {
        // Without this check, Math.round would turn NaN into 0.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return String.valueOf(value);
        }
        double rounded = Math.round(value * 1000d) / 1000d;
        // This also prints -0.0 as "0".
        if (rounded == (long) rounded) {
            return String.valueOf((long) rounded);
        }
        return String.valueOf(rounded);
    }
}
