/*
 * Lays out a board in three steps. Sign cells are computed for the given bounds, and one of four
 * position orders is picked at random to map sign indices to cells. A SignPathInfo is then built
 * from them with its thread path already drawn.
 */
package eu.fenteno.bookva3.signselection;

import android.graphics.Canvas;
import android.graphics.Rect;

import eu.fenteno.mogulib2.ui.components.AbstractPathCalculator;
import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;
import eu.fenteno.mw.shapes.util.signpath.poscalc.PositionCalculator;
import eu.fenteno.mw.shapes.util.signpath.poscalc.SimpleRowIncrementer;
import eu.fenteno.mw.shapes.util.signpath.poscalc.SpiralInOutCalculator;

import java.util.Random;

public class RandomPathCalculator extends AbstractPathCalculator implements PathCalculator {

    /**
     * Two row-by-row orders and two spiral orders; each call picks one uniformly through
     * random.nextInt.
     */
    private PositionCalculator[] positionCalculators = new PositionCalculator[] {
            new SimpleRowIncrementer(1, 1), new SimpleRowIncrementer(-1, 1),
            new SpiralInOutCalculator(true, true), new SpiralInOutCalculator(true, false)};
    private Random random = new Random();

    @Override
    public SignPathInfo calculatePath(Sign[] signs, Canvas canvas, Rect calculationBounds, SignSelectionEnabled signSelectionEnabled) {
        SignAreas signAreas = calculateSignAreas(signs.length, canvas, calculationBounds);
        PositionCalculator posCalc = positionCalculators[random.nextInt(positionCalculators.length)];
        Point[] posMapper = posCalc.calculateBoardPosition(signAreas);

        SignPathInfo result = new SignPathInfo(signAreas);
        // The rules and the index mapping must both be set before calculateThreadPath, because
        // that call reads them for every cell.
        result.setSignSelectionEnabled(signSelectionEnabled);
        result.setPosMapper(posMapper);
        result.calculateThreadPath(signs);
        return result;
    }
}
