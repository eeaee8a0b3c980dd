package eu.fenteno.mw.shapes.util.signpath.poscalc;

import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;

/**
 * Calculates positions column by column. 
 * Starts at first column and moves from row to row, every next column in opposite direction.
 * There are four possible combinations:
 * 1, 1: Board positions start at left top corner and move right.
 * 1, -1: Board positions start at left bottom corner and move right.
 * -1, 1: Board positions start at right top corner and move left.
 * -1, -1: Board positions start at right bottom corner and move left.
 */
public class SimpleRowIncrementer implements PositionCalculator {
	
	private int horDirection = 1;
	private int verDirection = 1;
	
	public SimpleRowIncrementer(int horDirection, int verDirection) {
		this.horDirection = horDirection;
		this.verDirection = verDirection;
	}

	@Override
	public Point[] calculateBoardPosition(SignAreas dim) {
		Point[] result = new Point[dim.cellCount];
		
		int num = 0;
		
		int colNum = horDirection == 1 ? 0 : dim.colCount - 1;
		boolean odd = false;
		// Columns run from one edge to the other; vertical direction flips after every column,
		// giving a snake path.
		while (colNum < dim.colCount && colNum >= 0) {
			
			int dir = odd ? -verDirection : verDirection;
			int rowNum = dir == 1 ? 0 : dim.rowCount - 1;
			
			// Stops at cellCount, so a partly filled grid leaves trailing cells of the last column
			// unused.
			while (rowNum < dim.rowCount && rowNum >= 0 && num < result.length) {
				result[num] = new Point(colNum, rowNum);
				num++;
				rowNum += dir;
			}
			
			odd = !odd;
			colNum += horDirection;
		}
		
		return result;
	}

}
