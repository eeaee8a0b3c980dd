/*
 * Holds one puzzle cell: pos is where it sits now, rightPos is the home cell it started in and
 * must return to, and empty marks the gap.
 */
package eu.fenteno.boogameslib.b15;

import eu.fenteno.mw.shapes.Point;

public class B15Piece {

    Point pos;
    Point rightPos;
    boolean empty = false;

    public B15Piece( int col, int row) {
        pos = new Point( col, row);
        rightPos = new Point( col, row);
    }

    public boolean isOnRightPos () {
        return pos.equals(rightPos);
    }

    /**
     * Returns true only for orthogonal adjacency, so (1,1) and (2,1) are neighbours but the
     * diagonal (2,2) is not.
     */
    public boolean isNeighbour( Point p) {
        int dX = Math.abs(p.x - pos.x);
        int dY = Math.abs(p.y - pos.y);

        return (dX == 1 && dY == 0)
                || (dX == 0 && dY == 1);
    }

    @Override
    public String toString () {
        return "B15Piece{" +
                "pos=" + pos +
                ", rightPos=" + rightPos +
                '}';
    }
}
