package eu.fenteno.boogameslib.memory;

import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.Sign;

/**
 * A single card in the memory grid.
 */
public class MemoryCard {

    /**
     * the sign
     */
    Sign sign;

    /**
     * calculated position in the grid
     */
    Point pos;

    /**
     * open => show the sign instead of the backside
     */
    boolean open = false;

    /**
     * to draw the open and close animation
     */
    boolean tempOpen = false;

    /**
     * pos is a column and row in the sign areas grid, not a pixel position.
     */
    public MemoryCard(Point pos, Sign sign) {
        this.pos = pos;
        this.sign = sign;
    }

    @Override
    public String toString() {
        return "MemoryCard{" +
                "pos=" + pos +
                ", sign=" + sign.getCharCode() +
                '}';
    }
}
