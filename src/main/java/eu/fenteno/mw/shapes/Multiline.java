/*
 * Polyline made of Line segments that also satisfies ComparableShape, so it can stand wherever a
 * line chain of a comparable shape is needed. On top of CompositeShape it adds bounds taken from
 * every segment endpoint, a bit-flag set, source links, joining, slicing and rotation. transform,
 * revert, subLine and rotate build a new Multiline without flags or source. The Multiline copy
 * constructor and add keep the flags.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.List;

public class Multiline extends CompositeShape<Line> implements ComparableShape {

    /**
     * Bit value for the flags field, set with addFlag and tested with isFlag.
     */
    public static final int FLAG_ARC_TAIL = 1;

    private int flags;
    private ComparableShape[] source;

    /**
     * Clones each segment and keeps the id; a plain composite has no flags to copy.
     */
    public Multiline(CompositeShape<Line> copy) {
        super(copy);
    }

    /**
     * Flags are copied too; source is not.
     */
    public Multiline(Multiline copy) {
        super(copy);
        flags = copy.flags;
    }

    public Multiline(Line... shapes) {
        super(shapes);
    }

    public Multiline(float x1, float y1, float x2, float y2) {
        super(new Line(x1, y1, x2, y2));
    }

    public Multiline(List<Line> shapes) {
        super(shapes);
    }

    /**
     * Each inner point is shared by the two segments it joins; fewer than two points give an empty
     * chain.
     */
    public Multiline(PointF[] points) {
        super();
        for (int i = 0; i < points.length - 1; i++) {
            addShape(new Line(points[i], points[i + 1]));
        }
    }

    /**
     * Reads coordinates as x, y pairs and links consecutive pairs: (0,0,1,1,2,0) gives (0,0)-(1,1)
     * and (1,1)-(2,0). An odd trailing value is ignored, and fewer than four values give no
     * segment.
     */
    public Multiline(float... p) {
        super();
        for (int i = 0; i < p.length - 3; i += 2) {
            addShape(new Line(p[i], p[i + 1], p[i + 2], p[i + 3]));
        }
    }

    public Multiline() {
        super();
    }

    @Override
    public RectF getBounds() {
        // Starting at the float extremes lets the first endpoint set every edge. An empty chain
        // keeps them, and the min/max swap at the end then returns the rectangle from -MAX_VALUE
        // to MAX_VALUE.
        float leftX = Float.MAX_VALUE;
        float leftY = Float.MAX_VALUE;
        float rightX = -Float.MAX_VALUE;
        float rightY = -Float.MAX_VALUE;

        for (Line s : shapes) {
            if (s.getStart().getX() < leftX) {
                leftX = s.getStart().getX();
            }
            if (s.getStart().getX() > rightX) {
                rightX = s.getStart().getX();
            }

            if (s.getEnd().getX() < leftX) {
                leftX = s.getEnd().getX();
            }
            if (s.getEnd().getX() > rightX) {
                rightX = s.getEnd().getX();
            }

            if (s.getStart().getY() < leftY) {
                leftY = s.getStart().getY();
            }
            if (s.getStart().getY() > rightY) {
                rightY = s.getStart().getY();
            }

            if (s.getEnd().getY() < leftY) {
                leftY = s.getEnd().getY();
            }
            if (s.getEnd().getY() > rightY) {
                rightY = s.getEnd().getY();
            }
        }
        return new RectF(Math.min(leftX, rightX), Math.min(leftY, rightY), Math.max(leftX, rightX), Math.max(leftY, rightY));
    }

    @Override
    public RectF getEffectiveBounds() {
        return getBounds();
    }

    /**
     * Returns a Multiline with the id kept but without flags or source.
     */
    @Override
    public CompositeShape<Line> transform(PointF shift, float zoom, boolean shiftThenZoom) {
        Multiline result = new Multiline();
        for (Line shape : shapes) {
            result.addShape(shape.transform(shift, zoom, shiftThenZoom));
        }
        result.setId(getId());
        return result;
    }

    @Override
    public CompositeShape<Line> cloneShape() {
        return new Multiline(this);
    }

    @Override
    public Multiline revert() {
        Multiline reverse = new Multiline();
        for (int i = shapes.size() - 1; i >= 0; i--) {
            reverse.addShape(shapes.get(i).revert());
        }
        return reverse;
    }

    @Override
    public Multiline getAsLine() {
        // Already a line chain, so the same object is returned.
        return this;
    }

    /**
     * Non-destructive join: this chain is copied with its id and flags, then clones of the other
     * chain's segments follow. Neither input changes, and the joint between them is not checked.
     */
    public Multiline add(Multiline anotherLine) {
        Multiline result = new Multiline(this);
        for (Line l : anotherLine.shapes) {
            result.addShape(l.cloneShape());
        }
        return result;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    public boolean isFlag(int flag) {
        // A flag counts as set when the bitwise and with flags is positive.
        return (flags & flag) > 0;
    }

    @Override
    public String toStringShort() {
        String result = super.toStringShort();
        return result + (flags > 0 ? ",F(" + flags + ")" : "");
    }

    /**
     * Half-open range [beginIdx, endIdx), clipped to the list: on five segments subLine(-2, 2)
     * returns segments 0 and 1. The segments are shared, not cloned.
     */
    public Multiline subLine(int beginIdx, int endIdx) {
        List<Line> lines = new ArrayList<Line>();
        for (int i = Math.max(beginIdx, 0); i < endIdx && i < shapes.size(); i++) {
            lines.add(shapes.get(i));
        }
        return new Multiline(lines);
    }

    @Override
    public ComparableShape[] getSource() {
        return source;
    }

    @Override
    public void setSource(ComparableShape... source) {
        this.source = ShapeUtils.getShapeSources(source);
    }

    /**
     * Every segment rotates about the same centre into a new Multiline without id or flags.
     */
    public Multiline rotate(PointF rotateCenter, float angle) {
        List<Line> newLines = new ArrayList<Line>(getShapesCount());
        for (Line l : shapes) {
            newLines.add(l.rotate(rotateCenter, angle));
        }
        return new Multiline(newLines);
    }
}
