/*
 * Represents a straight segment between two mutable, public points and provides its length,
 * reversal, transformation, rotation and subdivision into a Multiline. The constructors that take
 * points and revert keep the given PointF objects rather than making new ones.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.PointUtils;

public class Line implements Shape {

    public PointF start;
    public PointF end;

    public Line(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    public Line(float startX, float startY, float endX, float endY) {
        this(new PointF(startX, startY), new PointF(endX, endY));
    }

    /**
     * Builds fresh PointF objects from the copy's endpoints, so later changes to the copy's fields
     * do not reach this line.
     */
    public Line(Line copy) {
        this(new PointF(copy.start), new PointF(copy.end));
    }

    @Override
    public PointF getStart() {
        return start;
    }

    public void setStart(PointF start) {
        this.start = start;
    }

    @Override
    public PointF getEnd() {
        return end;
    }

    public void setEnd(PointF end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return "L[" + start.x + "," + start.y + "]-[" + end.x + "," + end.y + "]";
    }

    @Override
    public String toStringShort() {
        return "L" + start.toShortString() + "-" + end.toShortString() + "]";
    }

    @Override
    public String toSVG() {
        // Lines contribute nothing to a composite's SVG output.
        return "";
    }

    /**
     * Vector from start to end.
     */
    public PointF getDelta() {
        return end.minus(start);
    }
    
    @Override
    public float getLength() {
        return PointUtils.calculateDistance(start, end);
    }

    @Override
    public Line revert() {
        return new Line(end, start);
    }

    /**
     * Direction does not matter here, so a line equals its reverse; equalsFloat instead needs
     * start to match start.
     */
    public boolean segmentsEqual(Line anotherLine) {
        return start.equalsFloat(anotherLine.start)
                && end.equalsFloat(anotherLine.end)
                || start.equalsFloat(anotherLine.end)
                && end.equalsFloat(anotherLine.start);
    }

    @Override
    public Line cloneShape() {
        return new Line(this);
    }

    public boolean equalsFloat(Line other) {
        return this.start.equalsFloat(other.start) && this.end.equalsFloat(other.end);
    }

    @Override
    public Line transform(PointF shift, float zoom, boolean shiftThenZoom) {
        return new Line(start.transform(shift, zoom, shiftThenZoom),
                end.transform(shift, zoom, shiftThenZoom));
    }

    /**
     * Each piece adds the same x and y step to the previous end: (0,0)-(10,4) in 2 steps gives
     * (0,0)-(5,2) and (5,2)-(10,4). Rounding can leave the last point slightly off end, and 0
     * steps gives an empty chain. Neighbouring pieces share their joint point.
     */
    public Multiline interpolate(int stepsCount) {
        Multiline result = new Multiline();
        float stepY = (end.y - start.y) / stepsCount;
        float stepX = (end.x - start.x) / stepsCount;
        PointF prevEnd = start;
        for (int i = 0; i < stepsCount; i++) {
            PointF newEnd = new PointF(prevEnd.x + stepX, prevEnd.y + stepY);
            result.addShape(new Line(prevEnd, newEnd));
            prevEnd = newEnd;
        }
        return result;
    }

    /**
     * Both endpoints rotate about the same centre through PointF.rotate.
     */
    public Line rotate(PointF rotateCenter, float angle) {
        return new Line(start.rotate(rotateCenter, angle), end.rotate(rotateCenter, angle));
    }
}
