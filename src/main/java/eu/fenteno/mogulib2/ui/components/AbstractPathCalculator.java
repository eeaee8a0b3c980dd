/*
 * Chooses a grid of columns and rows for a number of signs inside a drawing rectangle. Each
 * candidate column count is tried, and the layout whose bottom-right cell gets the largest
 * densityX from SignDrawUtils.getSignTransformation is returned as SignAreas.
 */
package eu.fenteno.mogulib2.ui.components;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;

public abstract class AbstractPathCalculator
{
	public static final int MIN_ROWS = 2;
	public static final int MAX_ROWS = 10;

	public static SignAreas calculateSignAreas( int signCount, Canvas c, Rect drawBounds )
	{
		// A null rectangle means the canvas's current clip bounds.
		if ( drawBounds == null )
		{
			drawBounds = c.getClipBounds();
		}
		final int canvasW = drawBounds.width();
		final int canvasH = drawBounds.height();

		float maxDensity = -1;
		Point offset = new Point( drawBounds.left, drawBounds.top );
		// Fallback: every sign in one row, the cells sharing the area's width.
		SignAreas signAreas = new SignAreas( signCount, signCount, 1, canvasW / Math.max( signCount, 1 ), canvasH, offset );
		// Layouts with fewer than two rows are skipped: 5 signs try 2 columns by 3 rows, 3 by 2
		// and 4 by 2, while 2 or fewer signs keep the one-row fallback.
		for ( int cols = 2; cols <= MAX_ROWS; cols++ )
		{
			int rows = signCount / cols;
			if ( signCount % cols > 0 )
			{
				rows++;
			}
			if ( rows < MIN_ROWS )
			{
				continue;
			}
			int signAreaW = canvasW / cols;
			int signAreaH = canvasH / rows;
			RectF r = new RectF( drawBounds.left + ( cols - 1 ) * signAreaW, drawBounds.top + ( rows - 1 ) * signAreaH, drawBounds.left + ( cols ) * signAreaW,
					drawBounds.top + ( rows ) * signAreaH );
			SignDrawUtils.Transformation t = SignDrawUtils.getSignTransformation( r, .1f );
			// The strict comparison keeps the layout with fewer columns on ties.
			if ( t.densityX > maxDensity )
			{
				maxDensity = t.densityX;
				signAreas = new SignAreas( signCount, cols, rows, signAreaW, signAreaH, offset );
			}
		}
		return signAreas;
	}
}
