package eu.fenteno.mw.shapes.util.signpath.poscalc;

import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;

/**
 * Calculates positions row by row. 
 * Starts at first row and moves from column to column, every next row in opposite direction.
 * There are four possible combinations:
 * 1, 1: Board positions start at left top corner and move down.
 * 1, -1: Board positions start at left bottom corner and move up.
 * -1, 1: Board positions start at right top corner and move down.
 * -1, -1: Board positions start at right bottom corner and move up.
 */
public class SimpleColumnIncrementer implements PositionCalculator {

	private int horDirection = 1;
	private int verDirection = 1;
	
	public SimpleColumnIncrementer(int horDirection, int verDirection) {
		this.horDirection = horDirection;
		this.verDirection = verDirection;
	}
	
	@Override
	public Point[] calculateBoardPosition(SignAreas dim) {
		Point[] result = new Point[dim.cellCount];
		
		int num = 0;
		
		int rowNum = verDirection == 1 ? 0 : dim.rowCount - 1;
		boolean odd = false;
		// Rows run from one edge to the other; horizontal direction flips after every row, giving
		// a snake path.
		while (rowNum < dim.rowCount && rowNum >= 0) {
			
			int dir = odd ? -horDirection : horDirection;
			int columnNum = dir == 1 ? 0 : dim.colCount - 1;
			
			// Stops at cellCount, so a partly filled grid leaves trailing cells of the last row
			// unused.
			while (columnNum < dim.colCount && columnNum >= 0 && num < result.length) {
				result[num] = new Point(columnNum, rowNum);
				num++;
				columnNum += dir;
			}
			
			odd = !odd;
			rowNum += verDirection;
		}
		
		return result;
	}

}
