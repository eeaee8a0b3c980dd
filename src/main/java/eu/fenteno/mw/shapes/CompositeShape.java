/*
 * Holds an ordered list of child shapes and treats them as one shape: start is the first child's
 * start, end the last child's end, length the sum of child lengths, and SVG the concatenation of
 * child output. revert, transform and cloneShape build new composites child by child, and the copy
 * constructor clones each child and keeps the id. The bulk add methods check afterwards that a
 * composite of several children is all lines or all arcs. addShape and the constructors add
 * without that check.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.PointUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositeShape<T extends Shape> implements Shape {
    /**
     * Live list, handed out as is by getShapes; subclasses read it directly.
     */
    protected List<T> shapes = new ArrayList<T>();
    private String id;

    /**
     * Deep copy: each child goes through its own cloneShape, and the id is shared.
     */
    public CompositeShape(CompositeShape<T> copy) {
        this.id = copy.id;
        for (T shape : copy.shapes) {
            addShape((T)shape.cloneShape());
        }
    }

    /**
     * Adds in list order without the type check and leaves the id null.
     */
    public CompositeShape(List<T> shapes) {
        for (T shape : shapes) {
            addShape(shape);
        }
    }

    public CompositeShape(T... shapes) {
        for (T shape : shapes) {
            addShape(shape);
        }
    }

    public void addShape(T shape) {
        shapes.add(shape);
    }

    public void addShapes(List<T> shapeList) {
        for (T shape : shapeList) {
            shapes.add(shape);
        }
        // The check runs after adding, so on a mismatch the exception leaves the new children
        // already in the list.
        checkShapeTypes();
    }

    public void addShapesToTheStart(List<T> shapeList) {
        // Inserting at index 0 from the last element backwards keeps the given order: prepending
        // [a, b] to [c] gives [b, c], then [a, b, c].
        for (int i = shapeList.size() - 1; i >= 0; i--) {
            shapes.add(0, shapeList.get(i));
        }
        checkShapeTypes();
    }

    private void checkShapeTypes() {
        // A composite with zero or one child always passes; with more, the children must be all
        // Line or all Arc.
        if (shapes.size() > 1 && !isAllOfType(Line.class) && !isAllOfType(Arc.class)) {
            throw new IllegalArgumentException("Shape elements have different types");
        }
    }

    @Override
    public PointF getStart() {
        // Null for an empty composite, as getEnd is too.
        return !shapes.isEmpty() ? shapes.get(0).getStart() : null;
    }

    @Override
    public PointF getEnd() {
        return !shapes.isEmpty() ? shapes.get(shapes.size() - 1).getEnd() : null;
    }

    @Override
    public String toSVG() {
        String result = "";
        for (T shape : shapes) {
            result += shape.toSVG();
        }
        return result;
    }

    public List<T> getShapes() {
        return shapes;
    }

    public T getShape(int idx) {
        return shapes.get(idx);
    }

    public int getShapesCount() {
        return shapes.size();
    }

    @Override
    public String toString() {
        return "CompositeShape [shapes=" + shapes + "]";
    }

    @Override
    public String toStringShort() {
        // One child prints as that child; otherwise an empty marker, or the start, the end and the
        // child count.
        return shapes.size() == 1 ? shapes.get(0).toString() :
                (shapes.isEmpty() ? "CS empty" : "CS" + getStart().toShortString() + "-" +
                        getEnd().toShortString() + "(" + shapes.size() + ")");
    }

    @Override
    public float getLength() {
        float result = 0;
        for (T s : shapes) {
            result += s.getLength();
        }
        return result;
    }

    @Override
    public CompositeShape<T> revert() {
        CompositeShape<T> reverse = new CompositeShape<T>();
        for (int i = shapes.size()-1; i >= 0; i--) {
            // Children are taken last to first and each is reverted, so the chain runs from the
            // old end to the old start; the id is not copied.
            reverse.addShape((T) shapes.get(i).revert());
        }
        return reverse;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public CompositeShape<T> cloneShape() {
        return new CompositeShape<T>(this);
    }

    @Override
    public CompositeShape<T> transform(PointF shift, float zoom, boolean shiftThenZoom) {
        CompositeShape<T> result = new CompositeShape<T>();
        for (T shape : shapes) {
            // Each child is transformed on its own; unlike revert, the id is carried over.
            result.addShape((T) shape.transform(shift, zoom, shiftThenZoom));
        }
        result.setId(id);
        return result;
    }

    @SuppressWarnings("unchecked")
    public boolean isAllOfType(Class<? extends Shape> type) {
        for (T s : shapes) {
            // isAssignableFrom passes when type is the child's own class or a subclass of it; an
            // empty composite counts as all of any type.
            if (!s.getClass().isAssignableFrom(type)) {
                return false;
            }
        }
        return true;
    }

    public void trimNulllengthShapes() {
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        for (Iterator<T> iterator = shapes.iterator(); iterator.hasNext();) {
            T next = iterator.next();
            if(PointUtils.nullEqual(next.getLength())) {
                iterator.remove();
            }
        }
    }

}
