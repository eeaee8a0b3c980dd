package eu.fenteno.mw.shapes;

/**
 * Integer grid position, e.g. a tile's column and row. Compared by value, so it can be tested
 * with equals and used as a map key.
 */
public class Point {

    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, e.g. (1,2) gives 33. Distinct points can collide, as (0,31) and
        // (1,0) both give 31.
        return 31 * x + y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Point other = (Point) obj;
        return x == other.x && y == other.y;
    }

    @Override
    public String toString() {
        return "Point(" + x + ", " + y + ")";
    }
}
