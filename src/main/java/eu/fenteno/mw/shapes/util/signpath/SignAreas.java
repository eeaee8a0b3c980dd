/*
 * Describes a grid of equal cells placed at an offset and maps a column and row index to that
 * cell's rectangle; cellCount is kept apart from colCount times rowCount and sets how many
 * positions the calculators return.
 */
package eu.fenteno.mw.shapes.util.signpath;

import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.RectF;

public class SignAreas {
	
	public int cellCount;
	public int colCount; // number of columns
	public int rowCount; // number of rows
	public int colWidth; // width of one column
	public int rowHeight; // height of one row
	public Point offset;
	
	public SignAreas(int cellCount, int colCount, int rowCount, int colWidth,
			int rowHeight) {
		this(cellCount, colCount, rowCount, colWidth, rowHeight, new Point(0, 0));
	}

	public SignAreas(int cellCount, int colCount, int rowCount, int colWidth,
			int rowHeight, Point offset) {
		this.cellCount = cellCount;
		this.colCount = colCount;
		this.rowHeight = rowHeight;
		this.colWidth = colWidth;
		this.rowCount = rowCount;
		this.offset = offset;
	}
	
	public RectF getArea(int colNum, int rowNum) {
		// Example: offset x 10, colWidth 20 and column 2 give left 50 and right 70.
		int left = offset.x + colWidth * colNum;
		int top = offset.y + rowHeight * rowNum;
		
		return new RectF(left, top, left + colWidth, top + rowHeight);
	}

	@Override
	public String toString() {
		return "[" + colCount + " x " + rowCount + "], [" + colWidth + " x " + rowHeight + ", " + cellCount;
	}

}
