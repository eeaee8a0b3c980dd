/*
 * Lays signs out inside calculationBounds on the canvas and returns their cells and connecting
 * thread path.
 */
package eu.fenteno.bookva3.signselection;

import android.graphics.Canvas;
import android.graphics.Rect;

import eu.fenteno.mw.shapes.Sign;

public interface PathCalculator {

    public SignPathInfo calculatePath(Sign[] signs, Canvas canvas, Rect calculationBounds, SignSelectionEnabled signSelectionEnabled);

}
