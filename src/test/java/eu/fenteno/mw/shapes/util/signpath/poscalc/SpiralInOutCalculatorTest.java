package eu.fenteno.mw.shapes.util.signpath.poscalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;

public class SpiralInOutCalculatorTest {

    /**
     * Both orders of the sign selection: every cell once, each step to a neighbouring cell.
     */
    @Test
    public void spiralVisitsEveryCellOnceStepByStep() {
        // rows x cols: an even square of two rings, a wide grid of two rings round a two-row
        // strip, and tall grids whose inner strip is two columns wide.
        int[][] grids = {{6, 6}, {6, 8}, {6, 4}, {8, 6}};
        for (int[] g : grids) {
            for (boolean inOut : new boolean[] {true, false}) {
                String grid = g[0] + " rows x " + g[1] + " cols, inOut " + inOut;
                // The second flag picks one of the two orders, so both orders are run on every
                // grid.
                Point[] order = new SpiralInOutCalculator(true, inOut).calculateBoardPosition(
                        new SignAreas(g[0] * g[1], g[1], g[0], 10, 10));
                Set<Point> seen = new HashSet<Point>();
                for (int i = 0; i < order.length; i++) {
                    Point p = order[i];
                    assertTrue(grid + ": " + p.x + "," + p.y,
                            p.x >= 0 && p.x < g[1] && p.y >= 0 && p.y < g[0] && seen.add(p));
                    if (i > 0) {
                        // The Manhattan distance must be exactly 1: one cell across or down, with
                        // no diagonals and no jumps.
                        assertEquals(grid + ": step to " + p.x + "," + p.y, 1,
                                Math.abs(p.x - order[i - 1].x) + Math.abs(p.y - order[i - 1].y));
                    }
                }
                // With no repeats, a count of rows * cols (36 for 6 x 6) means every cell was
                // visited.
                assertEquals(grid, g[0] * g[1], seen.size());
            }
        }
    }
}
