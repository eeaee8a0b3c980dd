/*
 * Holds a point and an integer action code, both fixed at construction because no setters exist;
 * toString prints both for logging.
 */
package eu.fenteno.bookva3.drawview.util;

import eu.fenteno.mw.shapes.PointF;

public class PointEvent {
    private int action;
    private PointF point;

    public PointEvent(PointF point, int action) {
        this.action = action;
        this.point = point;
    }

    public int getAction() {
        return action;
    }

    public PointF getPoint() {
        return point;
    }

    @Override
    public String toString() {
        return "PointEvent{" +
                "action=" + action +
                ", point=" + point +
                '}';
    }
}
