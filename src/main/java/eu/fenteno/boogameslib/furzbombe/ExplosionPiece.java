package eu.fenteno.boogameslib.furzbombe;

import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.PointF;

/**
 * One fragment of an exploded shape, flying out from explosionPoint at the given angle and
 * velocity.
 */
public class ExplosionPiece {

    /**
     * Starts at 0 and is not set by the constructor; gravity is also left at 0 here.
     */
    float startTime = 0;

    /**
     * angle of movement
     */
    float angle;

    /**
     * flying or landed
     */
    boolean flying = true;

    /**
     * point from where the explosion occurred
     */
    PointF explosionPoint;

    /**
     * the ComparableShape itself to display
     */
    ComparableShape piece;

    /**
     * velocity with which the piece moves
     */
    float velocity;

    /**
     * force of gravity pulling the piece down again
     */
    float gravity;

    /**
     * The point and shape are stored by reference, not copied.
     */
    public ExplosionPiece(ComparableShape piece, float angle, PointF explosionPoint, float velocity) {
        this.angle = angle;
        this.explosionPoint = explosionPoint;
        this.piece = piece;
        this.velocity = velocity;
    }

    @Override
    public String toString() {
        return "ExplosionPiece piece: " + piece.toStringShort() +
                ", angle: " + angle +
                ", explosionPoint: " + explosionPoint.toShortString() +
                ", velocity: " + velocity +
                ", startTime: " + startTime;
    }
}
