/*
 * Holds where a shape is glued: the whole shape, the part of it that is touched, the glue point,
 * and that point's position on the part (start, end or middle). The constructor leaves the mapped
 * glue point null until setMappedGluePoint is called. Every field can be replaced later through
 * its setter.
 */
package eu.fenteno.bookva3.drawview.util;

import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Shape;

public class GlueData {

    public enum GluePosition {
        START,
        END,
        MIDDLE
    }

    private ComparableShape gluedShape;
    private Shape gluedShapePart;
    private PointF gluePoint;
    private PointF mappedGluePoint;
    private GluePosition gluePosition;

    public GlueData(ComparableShape gluedShape, Shape gluedShapePart, PointF gluePoint, GluePosition position) {
        this.gluedShape = gluedShape;
        this.gluedShapePart = gluedShapePart;
        this.gluePoint = gluePoint;
        this.gluePosition = position;
    }

    public ComparableShape getGluedShape() {
        return gluedShape;
    }

    public Shape getGluedShapePart() {
        return gluedShapePart;
    }

    public PointF getGluePoint() {
        return gluePoint;
    }

    public PointF getMappedGluePoint() {
        return mappedGluePoint;
    }

    public void setGluedShape(ComparableShape gluedShape) {
        this.gluedShape = gluedShape;
    }

    public void setGluedShapePart(Shape gluedShapePart) {
        this.gluedShapePart = gluedShapePart;
    }

    public void setGluePoint(PointF gluePoint) {
        this.gluePoint = gluePoint;
    }

    public void setMappedGluePoint(PointF mappedGluePoint) {
        this.mappedGluePoint = mappedGluePoint;
    }

    public GluePosition getGluePosition() {
        return gluePosition;
    }

    public void setGluePosition(GluePosition gluePosition) {
        this.gluePosition = gluePosition;
    }

    @Override
    public String toString() {
        // Calls toString on gluedShape, so a null shape throws NullPointerException here, while a
        // null glue point just prints as null.
        return "gluedShape: " + gluedShape.toString() + ", gluePoint: " + gluePoint;
    }
}
