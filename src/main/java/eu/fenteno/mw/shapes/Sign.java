package eu.fenteno.mw.shapes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A letter or a drawing: an ordered list of Multilines and Arcs, with the char code it stands
 * for and the groups it belongs to.
 */
public class Sign {

    private String id;
    private int charCode;
    /**
     * Never null; copies add the entries to their own set.
     */
    private Set<String> groups = new HashSet<String>();
    /**
     * Kept in drawing order; getLengthWithBetweens measures the gap between each pair of
     * neighbours.
     */
    private List<ComparableShape> shapeList;
    /**
     * Height to width ratio of the sign box; signs are designed in a 1 x 2 box.
     */
    private float h2wRatio = 2f;

    public Sign(String id) {
        this(id, new ArrayList<ComparableShape>());
    }

    /**
     * Keeps the given list itself, so later changes to it show in this sign. Does not go through
     * addShape, which subclasses override.
     */
    public Sign(String id, List<ComparableShape> shapeList) {
        // The list must be mutable for addShape and the remove methods.
        this.id = id;
        this.shapeList = shapeList;
    }

    /**
     * New list of clones of the shapes, each with the shape it was cloned from as its source (or
     * that shape's own sources, as setSource reduces them), so the copy can change without
     * touching the original and still leads back to the drawn shapes.
     */
    public Sign(Sign copy) {
        this(copy.id, new ArrayList<ComparableShape>(copy.shapeList.size()));
        for (ComparableShape shape : copy.shapeList) {
            // cloneShape returns a Shape; the cast needs a ComparableShape to clone to one.
            ComparableShape clone = (ComparableShape) shape.cloneShape();
            clone.setSource(shape);
            shapeList.add(clone);
        }
        this.charCode = copy.charCode;
        this.groups.addAll(copy.groups);
        this.h2wRatio = copy.h2wRatio;
    }

    public String getId() {
        return id;
    }

    public int getCharCode() {
        return charCode;
    }

    public void setCharCode(int charCode) {
        this.charCode = charCode;
    }

    public void addGroup(String group) {
        groups.add(group);
    }

    public boolean isGroup(String group) {
        return groups.contains(group);
    }

    /**
     * The live list; changes to it change this sign.
     */
    public List<ComparableShape> getShapeList() {
        return shapeList;
    }

    /**
     * Appends the shape itself, not a copy.
     */
    public void addShape(ComparableShape shape) {
        shapeList.add(shape);
    }

    /**
     * Adds any shape as Multilines and Arcs: a comparable shape as it is, a Line or an all-Line
     * composite as one Multiline, an Arc as itself. A composite mixing types is split into its
     * runs of Lines (each one Multiline) and its Arcs, in order.
     */
    public void addShape(Shape shape) {
        // ComparableShape is tested first, so a comparable composite is added whole, not split.
        if (shape instanceof ComparableShape) {
            addShape((ComparableShape) shape);
        } else if (shape instanceof Line) {
            addShape(new Multiline((Line) shape));
        } else if (shape instanceof CompositeShape) {
            CompositeShape<?> composite = (CompositeShape<?>) shape;
            List<Line> lines = new ArrayList<Line>();
            for (Shape part : composite.getShapes()) {
                if (part instanceof Line) {
                    lines.add((Line) part);
                } else {
                    if (!lines.isEmpty()) {
                        // Every Multiline built from the composite takes its id, so several shapes
                        // can share one id.
                        addShape(toMultiline(lines, composite.getId()));
                        lines = new ArrayList<Line>();
                    }
                    // Recursive, so a nested composite is split the same way. E.g. Line, Line,
                    // Arc, Line gives Multiline(2 lines), Arc, Multiline(1 line).
                    addShape(part);
                }
            }
            // An empty composite counts as all Lines and gives an empty Multiline.
            if (!lines.isEmpty() || composite.getShapesCount() == 0) {
                addShape(toMultiline(lines, composite.getId()));
            }
        } else {
            // A null shape fails every instanceof test and ends here too.
            throw new IllegalArgumentException("Can't add shape of this type: " + shape);
        }
    }

    /**
     * The Lines are shared, not cloned.
     */
    private static Multiline toMultiline(List<Line> lines, String id) {
        Multiline multiline = new Multiline(lines);
        multiline.setId(id);
        return multiline;
    }

    /**
     * Position of the first shape equal to the given one, or -1 when absent.
     */
    public int getShapeIndex(ComparableShape shape) {
        // Goes by equals, so an equal but distinct shape is found too.
        return shapeList.indexOf(shape);
    }

    public ComparableShape removeShape(int idx) {
        return shapeList.remove(idx);
    }

    public void removeShapes(List<ComparableShape> shapes) {
        // Goes by equals and removes every equal shape, duplicates included.
        shapeList.removeAll(shapes);
    }

    public void removeAllShapes() {
        shapeList.clear();
    }

    public boolean hasArc() {
        for (ComparableShape s : shapeList) {
            if (s instanceof Arc) {
                return true;
            }
        }
        return false;
    }

    /**
     * Union of the shapes' effective bounds, so an Arc counts with the part of its ellipse it
     * really covers. An empty sign gives a zero rectangle at the origin.
     */
    public RectF getBounds() {
        RectF result = null;
        for (ComparableShape s : shapeList) {
            RectF bounds = s.getEffectiveBounds();
            // merge returns a new rectangle, so no shape's own bounds are changed.
            result = result == null ? bounds : result.merge(bounds);
        }
        return result != null ? result : new RectF(0, 0, 0, 0);
    }

    public float getH2WRatio() {
        return h2wRatio;
    }

    /**
     * Sum of the shape lengths, without the pen moves between shapes.
     */
    public float getLength() {
        float result = 0;
        for (ComparableShape s : shapeList) {
            result += s.getLength();
        }
        return result;
    }

    /**
     * Like getLength, plus the straight gaps from each shape's end to the next shape's start.
     */
    public float getLengthWithBetweens() {
        float result = getLength();
        // For an empty list size() - 1 is -1 and the loop is skipped; three shapes add two gaps.
        for (int i = 0; i < shapeList.size() - 1; i++) {
            result += new Line(shapeList.get(i).getEnd(), shapeList.get(i + 1).getStart())
                    .getLength();
        }
        return result;
    }

    /**
     * New sign with the same id and every shape transformed, in the same order, so indexes match
     * those of this sign.
     */
    public Sign transform(PointF shift, float zoom, boolean shiftThenZoom) {
        // Built without the copy constructor, so the new shapes get no source set.
        Sign result = new Sign(id);
        result.charCode = charCode;
        result.groups.addAll(groups);
        result.h2wRatio = h2wRatio;
        for (ComparableShape s : shapeList) {
            // The cast needs transform to return a ComparableShape.
            result.shapeList.add((ComparableShape) s.transform(shift, zoom, shiftThenZoom));
        }
        return result;
    }

    /**
     * Id and char code, then one shape per line.
     */
    public String toVerboseString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Sign [id=").append(id).append(", charCode=").append(charCode)
                .append(", shapes=").append(shapeList.size()).append("]");
        for (ComparableShape s : shapeList) {
            sb.append("\r\n\t").append(s.toStringShort());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "Sign [id=" + id + ", shapeList=" + shapeList + "]";
    }
}
