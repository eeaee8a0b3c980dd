/*
 * Orders grid cells as a spiral of Point(column, row) values. A central core strip is laid first,
 * sized by the grid's shape and parity, then makeLoop adds rings of growing size, each starting
 * next to where the last ended, until cellCount points exist. The list is built clockwise,
 * mirrored left to right for counter-clockwise, and read backwards when inOut is false so the
 * order runs from the edge inward.
 */
package eu.fenteno.mw.shapes.util.signpath.poscalc;

import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;

import java.util.ArrayList;
import java.util.List;

public class SpiralInOutCalculator implements PositionCalculator {
	
	private boolean clockwise; 
	private boolean inOut;
	
	public SpiralInOutCalculator(boolean clockwise, boolean inOut) {
		this.clockwise = clockwise;
		this.inOut = inOut;
	}

	@Override
	public Point[] calculateBoardPosition(SignAreas dim) {
		// Middle index, taking the lower one for even counts: 5 rows give 2, 4 rows give 1.
		int startRow = dim.rowCount % 2 == 1 ? dim.rowCount /2 : dim.rowCount /2 -1;
		int startCol = dim.colCount % 2 == 1 ? dim.colCount /2 : dim.colCount /2 -1;
		
		int stop = dim.cellCount;
		
		List<Point> result = new ArrayList<Point>(stop);
		
		Point loopDim;
		
		if (dim.rowCount == dim.colCount) {
			// square
			if (dim.rowCount % 2 == 1) {
				loopDim = new Point(1, 1);
			} else {
				loopDim = new Point(2, 2);
			}
		} else {
			// A non-square grid gets a core strip along its longer side, lengthened to match that
			// side's parity; 7 rows and 3 columns give a 1 by 5 core, and one ring then covers all
			// 21 cells.
			int diff = Math.abs(dim.rowCount - dim.colCount) + 1;
			int row, col;
			if (dim.rowCount > dim.colCount) {
				row = diff;
				if (dim.rowCount % 2 == 1 && row % 2 == 0 || dim.rowCount % 2 == 0 && row % 2 == 1) {
					row++;
				}
				
				col = dim.colCount % 2 == 0 ? 2 : 1;
			} else {
				row = dim.rowCount % 2 == 0 ? 2 : 1;
				col = diff;
				if (dim.colCount % 2 == 1 && col % 2 == 0 || dim.colCount % 2 == 0 && col % 2 == 1) {
					col++;
				}
				
			}
			
			loopDim = new Point(col, row);
			
		}
		
		// Shifts the start back so the core is centred: a 5-long core at middle index 3 starts at
		// 1.
		startCol = startCol - ((loopDim.x -1) / 2);
		startRow = startRow - ((loopDim.y -1) / 2);
		
		Point offset;
		
		if (loopDim.x >= loopDim.y)  {	
			
			for (int x = startCol; x < startCol + loopDim.x; x++) {
				result.add(new Point(x, startRow));
			}
			// The first ring cell lies below the core's last cell, where makeLoop heads left.
			offset = new Point(loopDim.x - 1, 1);
			
			if (loopDim.y == 2) {
				for (int x = startCol + loopDim.x - 1; x >= startCol; x--) {
					result.add(new Point(x, startRow + 1));
				}
				offset = new Point(-1, 1);
			}
		} else {
			for (int y = startRow; y < startRow + loopDim.y; y++) {
				result.add(new Point(startCol, y));
			}
			offset = new Point(-1, loopDim.y - 1);
			
			if (loopDim.x == 2) {
				for (int y = startRow + loopDim.y - 1; y >= startRow; y--) {
					result.add(new Point(startCol + 1, y));
				}
				// The strip ends at its top right cell; the ring starts just above it.
				offset = new Point(1, -1);
			}
		}
		
		int loop = 1;
		Point newStart = new Point(result.get(0).x + offset.x, result.get(0).y + offset.y);
		do {
			Point loopStart = new Point(Math.max(0, startCol - loop), Math.max(0, startRow - loop));	
			// Ring corners lie loop cells outside the core on every side, so loop 1 around a
			// one-cell core at (2, 2) spans (1, 1) to (3, 3); only the start corner is held at
			// zero or above.
			Point loopStop = new Point(startCol - loop + loop*2 + loopDim.x -1, startRow - loop + loop*2 + loopDim.y -1); // 2 size of loop, 1 size of former loop
			newStart = makeLoop(result, newStart, loopStart, loopStop, dim.cellCount);
			
			loop++;
		} while (result.size() < stop);
		
		// makeLoop adds at least one cell per call, so the list can pass cellCount and is cut back
		// to it.
		result = result.subList(0, stop);
		
		if (!clockwise) {
			result = mirror(result, dim.colCount, dim.rowCount);
		}
		
		int startIdx = inOut ? 0 : result.size() - 1;
		int direction = inOut ? 1 : -1;
		
		Point[] resultArray = new Point[result.size()];
		
		int num = 0;
		for (int i = startIdx; i < result.size() && i >= 0; i = i + direction) {
			resultArray[num] = result.get(i);
			num++;
		}
		
		return resultArray;
		
	}
	
	private List<Point> mirror(List<Point> result, int colCount, int rowCount) {
		ArrayList<Point> newResult = new ArrayList<Point>();
		// Odd widths reflect about the middle column, so with 5 columns x 0 maps to 4; even widths
		// swap the two halves, so with 4 columns 0 maps to 3 and 3 to 0.
		if (colCount % 2 == 1) {
			int middle = colCount / 2;
			for (int i = 0; i < result.size(); i++) {
				Point p = result.get(i);
				newResult.add(new Point(middle - (p.x - middle), p.y));
			}
		} else {
			int middle = colCount / 2 - 1;
			int middle2 = middle + 1;
			for (int i = 0; i < result.size(); i++) {
				Point p = result.get(i);
				int newX;
				if (p.x <= middle) {
					newX = middle2 + (middle - p.x);
				} else {
					newX = middle - (p.x - middle2);
				}
				newResult.add(new Point(newX, p.y));
			}
		}
		
		return newResult;
	}
	
	/**
	 * Walks one ring from start: right along the top, down the right side, left along the bottom
	 * and up the left side, each step chosen from where p sits relative to the two corners; it
	 * stops back at start or once result holds stopCnt points.
	 */
	private Point makeLoop(List<Point> result, Point start, Point startDim, Point stopDim, int stopCnt) {
		Point p = new Point(start.x, start.y);
		do {
			int dirX = 0;
			int dirY = 0;
			
			if (p.equals(startDim)) {
				dirX = 1;
			} else if (p.equals(stopDim)) {
				dirX = -1;
			} else if (p.x == startDim.x && p.y == stopDim.y) {
				dirY = -1;
			} else if (p.x == stopDim.x && p.y == startDim.y) {
				dirY = 1;
			} else if (p.x > startDim.x && p.y == startDim.y) {
				dirX = 1;
			} else if (p.x > startDim.x && p.y == stopDim.y) {
				dirX = -1;
			} else if (p.x == startDim.x && p.y > startDim.y) {
				dirY = -1;
			} else {
				dirY = 1;
			}
			
			result.add(p);
			p = new Point(p.x + dirX, p.y + dirY);
		} while (!p.equals(start) && result.size() < stopCnt);
		// Next ring's start is one cell outward from this ring's last cell, on the side where the
		// ring ended (the walk is clockwise, so outward is left of the step into start).
		Point last = result.get(result.size() - 1);
		return new Point(last.x + start.y - last.y, last.y - start.x + last.x);
	}

}
