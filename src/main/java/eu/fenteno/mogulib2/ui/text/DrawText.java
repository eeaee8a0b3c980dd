/*
 * Lays out lines of signs on a canvas and draws them, fully or only part of the way for a
 * pen-style animation. Each sign gets a cell sized by the line count and the longest line,
 * transformed by the DrawTextContext scale mode and padding. Sign lengths measured at construction
 * set each sign's share of the animation; drawText returns where the pen stopped and writes the
 * last drawn shape back into the context.
 */
package eu.fenteno.mogulib2.ui.text;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrawText
{
	private static final String TAG = DrawText.class.getSimpleName();
	private static final float STANDARD_STEP_BETWEEN_CHARS = 1.0f;
	private static final float STANDARD_STEP_BETWEEN_LINES = 3.0f;
	private static final boolean USE_FLUENT_MOVES = true;

	private List<List<Sign>> text;
	private int maxLineLength = -1;
	private int totalChars = 0;
	private float totalLength = 0;
	/**
	 * Length of each non-null sign in drawing order; drawText walks the signs in the same order
	 * and skips the same nulls, so signIdx indexes this list.
	 */
	private List<Float> stepLengths;
	private DrawTextContext drawTextContext;
	
	private ComparableShape lastShape;

	private DrawText( DrawTextContext c )
	{
		drawTextContext = c;
	}

	public DrawText( DrawTextContext c, String... text )
	{
		this(c);
		this.text = new ArrayList<List<Sign>>( text.length );
		for ( String t : text )
		{
			this.text.add( SignRepo.getInstance().getMainSignsForText( t ) );
			int length = t.length();
			totalChars += length;
			if ( length > maxLineLength )
			{
				maxLineLength = length;
			}
		}
		calculateTotalSteps();
	}

	public DrawText( DrawTextContext c, Sign... text )
	{
		this(c);
		this.text = new ArrayList<List<Sign>>( text.length );
		for ( Sign t : text )
		{
			// Each sign becomes its own line, and maxLineLength is the count: three signs in a
			// 300x300 area get 100x100 cells stacked in a column, each starting at x = 150 - 50 =
			// 100.
			this.text.add( Collections.nCopies( 1, t ) );
		}
		totalChars = text.length;
		maxLineLength = text.length;
		calculateTotalSteps();
	}

	public PointF drawText( Canvas c, RectF drawArea )
	{
		return drawText( c, drawArea, -1 );
	}

	public PointF drawText( Canvas c, RectF drawArea, float animStepStart )
	{
		float currentAnimateValue = 0;

		float y = drawArea.top;
		final float yStep = drawArea.height() / text.size();
		final float xStep = drawArea.width() / maxLineLength;
		PointF currentSignEnd = null;

		int signIdx = 0;
		ComparableShape currentLastShape = null;
		for ( int i = 0; i < text.size(); i++ )
		{
			List<Sign> textLine = text.get( i );
			// Lines are centered: with left 0, width 300 and xStep 100, a two-sign line starts at
			// 150 - 100 = 50.
			float x = drawArea.left + ( drawArea.right - drawArea.left ) / 2.f - ( textLine.size() / 2.f ) * xStep;
			for ( int j = 0; j < textLine.size(); j++, x += xStep )
			{
				RectF drawSignArea = new RectF( x, y, x + xStep, y + yStep );
				// NoScale leaves the matrix null, so signs draw in the canvas's current
				// coordinates.
				Matrix m = null;
				if ( drawTextContext.getScale() == DrawTextContext.Scale.Preserve )
				{
					SignDrawUtils.Transformation t = SignDrawUtils.getSignTransformation( drawSignArea, drawTextContext.getSignPaddingX(), drawTextContext.getSignPaddingY(),
							SignDrawUtils.H2W_RATIO );
					m = SignDrawUtils.getSignTransformationMatrix( t, null );
				}
				else if ( drawTextContext.getScale() == DrawTextContext.Scale.Stretch )
				{
					m = SignDrawUtils.getStretchedSignTransformationMatrix( drawSignArea, drawTextContext.getSignPaddingX(), drawTextContext.getSignPaddingY(),
							SignDrawUtils.H2W_RATIO );
				}
				
				Sign sign = textLine.get( j );
				// A null sign keeps its cell but takes no share of the animation, as
				// calculateTotalSteps skips it too.
				if ( sign == null )
				{
					continue;
				}
				// share of the whole animation taken by this sign
				final float signShare = stepLengths.get( signIdx ) / totalLength;

				c.save();
				if ( m != null )
				{
					c.setMatrix( m );
				}
				float animateValue = -1;
				// A start of 0 or less, as the default -1, draws every sign whole. With lengths 2
				// and 6 and a start of 0.5, the first sign gets (0.5 - 0) / 0.25 = 2, over 1, so
				// it is drawn whole, the second (0.5 - 0.25) / 0.75 = 1/3 of its path, and any
				// later sign a negative value.
				if ( animStepStart > 0 )
				{
					animateValue = ( animStepStart - currentAnimateValue ) / signShare;
					if ( animateValue < 0 )
					{
						c.restore();
						// The break leaves only this line; each later line breaks at its first
						// sign too, since currentAnimateValue no longer grows.
						break;
					}
					else if ( animateValue > 1 )
					{
						animateValue = -1;
					}
				}
				// The outer paint goes down before the main paint so the main stroke lies on top.
				if ( drawTextContext.getOuterTextPaint() != null )
				{
					if ( drawTextContext.isUseOuterAsShadow() )
					{
						// The shadow is the sign shifted by half the outer stroke width on both
						// axes.
						float halfStrokeWidth = drawTextContext.getOuterTextPaint().getStrokeWidth() / 2;
						Sign shadowText = sign.transform( new PointF( halfStrokeWidth, halfStrokeWidth ), 1, true );
						SignDrawUtils.drawShapes( shadowText, c, drawTextContext.getOuterTextPaint(), animateValue, true );
					}
					else
					{
						SignDrawUtils.drawShapes( sign, c, drawTextContext.getOuterTextPaint(), animateValue, true );
					}
				}
				SignDrawUtils.DrawShapesProgress shapesProgress = SignDrawUtils.drawShapes( sign, c, drawTextContext.getTextPaint(), animateValue, true );
				currentLastShape = shapesProgress.shape;
				
				// The end point is kept only for a partly drawn sign and mapped through the cell
				// matrix into canvas coordinates; with no partly drawn sign null is returned.
				if ( animateValue >= 0 && shapesProgress.lastPoint != null )
				{
					if ( m != null )
					{
						currentSignEnd = mapPoint( shapesProgress.lastPoint.x, shapesProgress.lastPoint.y, m );
					}
					else
					{
						currentSignEnd = new PointF( shapesProgress.lastPoint.x, shapesProgress.lastPoint.y );
					}
				}

				currentAnimateValue += signShare;
				signIdx++;
				c.restore();
			}
			y += yStep;
		}
		// On a change the shape the pen has left is reported, and the new one is kept for the next
		// draw.
		if ( currentLastShape != lastShape )
		{
			drawTextContext.setLastShape( lastShape );
			lastShape = currentLastShape;
		}
		else
		{
			drawTextContext.setLastShape( null );
		}
		return currentSignEnd;
	}

	protected PointF mapPoint( float x, float y, Matrix m )
	{
		float[] pts = new float[]
		{ x, y };
		m.mapPoints( pts );
		return new PointF( pts[0], pts[1] );
	}

	private void calculateTotalSteps()
	{
		stepLengths = new ArrayList<Float>( totalChars * 2 );
		totalLength = 0;
		for ( int i = 0; i < text.size(); i++ )
		{
			List<Sign> textLine = text.get( i );
			for ( int j = 0; j < textLine.size(); j++ )
			{
				Sign sign = textLine.get( j );
				if ( sign == null )
				{
					continue;
				}
				// getLengthWithBetweens sets each sign's weight in the animation.
				float signLength = sign.getLengthWithBetweens();
				stepLengths.add( signLength );
				totalLength += signLength;
			}
		}
	}

	public List<Sign> getTextLine( int idx )
	{
		return text.get( idx );
	}

	public DrawTextContext getDrawTextContext()
	{
		return drawTextContext;
	}

}
