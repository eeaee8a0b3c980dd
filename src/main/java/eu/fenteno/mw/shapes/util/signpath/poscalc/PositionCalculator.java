/*
 * Contract for ordering the cells of a SignAreas grid as an array of points.
 */
package eu.fenteno.mw.shapes.util.signpath.poscalc;

import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;

public interface PositionCalculator {

	public Point[] calculateBoardPosition(SignAreas dim);
	
}
