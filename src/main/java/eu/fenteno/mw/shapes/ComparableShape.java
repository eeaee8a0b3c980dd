package eu.fenteno.mw.shapes;

/**
 * Extends Shape with a polyline view, links to source shapes, plain and effective bounds, removal
 * of zero-length parts and an id.
 */
public interface ComparableShape extends Shape {
    Multiline getAsLine();
    
    ComparableShape[] getSource();
    void setSource(ComparableShape... source);

    RectF getBounds();
    RectF getEffectiveBounds();
    void trimNulllengthShapes();

    String getId();
}
