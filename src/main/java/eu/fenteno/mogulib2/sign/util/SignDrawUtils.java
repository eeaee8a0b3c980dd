/*
 * Maps sign coordinates onto screen rectangles so that a box 1 wide and h2wRatio tall fills the
 * target area, and draws sign shapes whole or in part for writing animations. The transformation
 * helpers turn an area and padding fractions into a scale and offset, either keeping the ratio
 * (fitted and centred) or stretching each axis; the Matrix overloads all end in
 * getSignTransformationMatrix(Transformation, PointF). Partial drawing walks the shape list,
 * cutting lines or shrinking arc sweeps to reach a target length, and returns the last point
 * reached so callers can place a cursor.
 */
package eu.fenteno.mogulib2.sign.util;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.List;

public class SignDrawUtils {
	
	public static float MAX_WIDTH = 1f;
	public static float MAX_HEIGHT = 2f;
	/**
	 * Computed once at class load from the defaults; changing MAX_WIDTH or MAX_HEIGHT later does
	 * not update it.
	 */
	public static float H2W_RATIO = MAX_HEIGHT / MAX_WIDTH;
	
	public final static Transformation getSignTransformation(RectF signArea, float signPadding) {
		return getSignTransformation(signArea, signPadding, signPadding, H2W_RATIO);
	}

	public final static Transformation getSignTransformation(RectF signArea, float xPadding, float yPadding, float h2wRatio) {
		// Padding is a fraction of the area per side: width 100 with xPadding .1 trims 10 from
		// both left and right.
		RectF signPlace = new RectF(signArea.left + signArea.width() * xPadding, signArea.top + signArea.height() * yPadding,
				signArea.right - signArea.width() * xPadding, signArea.bottom - signArea.height() * yPadding);
		float xLen = 0f;
		float yLen = 0f;
		float density;
    	// Fits a 1 × h2wRatio box, centred vertically if the width is the limit, otherwise centred
    	// horizontally. Example: area 100×300, padding .1 gives place (10, 30)–(90, 270); 80 × 2 =
    	// 160 < 240, so density 80, yLen 40, offset (10, 70).
    	if (signPlace.width() * h2wRatio < signPlace.height()) {
    		density = signPlace.width();
    		yLen = (signPlace.height() - signPlace.width() * h2wRatio) / 2f;
    	} else {
    		density = signPlace.height() / h2wRatio;
    		xLen = (signPlace.width() - signPlace.height() / h2wRatio) / 2f;
    	}

    	return new Transformation(density, signPlace.left + xLen, signPlace.top + yLen);
	}
	
	public final static Transformation getStretchedSignTransformation(RectF signArea, float signPadding) {
		return getStretchedSignTransformation(signArea, signPadding, signPadding, H2W_RATIO);
	}

	public final static Transformation getStretchedSignTransformation(RectF signArea, float xPadding, float yPadding, float h2wRatio) {
		// Each axis is scaled on its own to fill the padded area: 100×300 with padding .1 gives
		// densityX 80, densityY 240 / 2 = 120, offset (10, 30).
		float densityHor = signArea.width() * (1f - 2f * xPadding);						
    	float densityVert = signArea.height() * (1f - 2f * yPadding) / h2wRatio;
    	
		return new Transformation(densityHor, densityVert, signArea.left + signArea.width() * xPadding, signArea.top + signArea.height() * yPadding);
	}
	
	public final static Matrix getSignTransformationMatrix(RectF signArea, float signPadding) {
		// null selects the PointF overload, meaning no extra translation.
		return getSignTransformationMatrix(signArea, signPadding, null);
	}
	
	public final static Matrix getSignTransformationMatrix(RectF signArea, float signPadding, float h2wRatio) {
		return getSignTransformationMatrix(signArea, signPadding, null, h2wRatio);
	}

	public final static Matrix getSignTransformationMatrix(RectF signArea, float xPadding, float yPadding, float h2wRatio) {
		return getSignTransformationMatrix(signArea, xPadding, yPadding, null, h2wRatio);
	}

	public final static Matrix getStretchedSignTransformationMatrix(RectF signArea, float signPadding) {
		return getSignTransformationMatrix(getStretchedSignTransformation(signArea, signPadding), null);
	}

	public final static Matrix getStretchedSignTransformationMatrix(RectF signArea, float xPadding, float yPadding, float h2wRatio) {
		return getSignTransformationMatrix(getStretchedSignTransformation(signArea, xPadding, yPadding, h2wRatio), null);
	}

	public final static Matrix getSignTransformationMatrix(RectF signArea, float signPadding, PointF postTranslate) {
		Transformation signTransformation = getSignTransformation(signArea, signPadding);

		return getSignTransformationMatrix(signTransformation, postTranslate);
	}
	
	public final static Matrix getSignTransformationMatrix(RectF signArea, float signPadding, PointF postTranslate, float h2wRatio) {
		Transformation signTransformation = getSignTransformation(signArea, signPadding, signPadding, h2wRatio);

		return getSignTransformationMatrix(signTransformation, postTranslate);
	}

	public final static Matrix getSignTransformationMatrix(RectF signArea, float xPadding, float yPadding, PointF postTranslate, float h2wRatio) {
		Transformation signTransformation = getSignTransformation(signArea, xPadding, yPadding, h2wRatio);

		return getSignTransformationMatrix(signTransformation, postTranslate);
	}

	public static final Matrix getSignTransformationMatrix(Transformation transformation, PointF postTranslate) {
		Matrix matrix = new Matrix();
		// Scale comes before translation, so a sign point (x, y) lands at (x·densityX + xPadding +
		// post.x, y·densityY + yPadding + post.y).
		matrix.setScale(transformation.densityX, transformation.densityY);
		matrix.postTranslate(
				transformation.xPadding + (postTranslate != null ? postTranslate.x : 0f),
				transformation.yPadding + (postTranslate != null ? postTranslate.y : 0f));
		
		return matrix;
	}

	public final static PointF drawShape(ComparableShape shape, Canvas c, Paint paint) {
		return drawShape(c, shape, paint, -1);
	}

	public final static PointF drawShapes(List<ComparableShape> shapes, Canvas c, Paint paint) {
		// Returns the end of the last shape, or null for an empty list.
		PointF endPoint = null;
		for (ComparableShape shape : shapes) {
			endPoint = drawShape(shape, c, paint);
		}
		return endPoint;
	}

	/**
	 * Result of partial drawing: the pen position reached and the last shape drawn, both null when
	 * part is negative or zero.
	 */
	public static class DrawShapesProgress {
		public PointF lastPoint;
		public ComparableShape shape;

		public DrawShapesProgress(PointF lastPoint, ComparableShape shape) {
			this.lastPoint = lastPoint;
			this.shape = shape;
		}
	}

	public static class Transformation {
		/**
		 * Scale per axis; xPadding and yPadding hold absolute canvas offsets, not fractions.
		 */
		public float densityX;
		public float densityY;
		public float xPadding;
		public float yPadding;

		public Transformation(float density, float xPadding, float yPadding) {

			densityX = densityY = density;
			this.xPadding = xPadding;
			this.yPadding = yPadding;
		}

		public Transformation(float densityX, float densityY, float xPadding, float yPadding) {

			this.densityX = densityX;
			this.densityY = densityY;
			this.xPadding = xPadding;
			this.yPadding = yPadding;
		}

		@Override
		public String toString() {
			return "Transformation{" +
					"densityX=" + densityX +
					", densityY=" + densityY +
					", xPadding=" + xPadding +
					", yPadding=" + yPadding +
					'}';
		}
	}

	/**
	 * Draw part of sign.
	 * @param part Fraction of the sign length to draw (negative: whole sign)
	 * @param fluentMove If true, the gaps between consecutive shapes count towards the drawn length
	 * @return last drawn point and last drawn shape
	 */
	public static final DrawShapesProgress drawShapes(Sign sign, Canvas c, Paint paint, float part, boolean fluentMove) {
		DrawShapesProgress progress;

		if (part < 0) {
			progress = new DrawShapesProgress(drawShapes(sign.getShapeList(), c, paint), null);

		} else {
			// Target length is a fraction of the summed shape lengths, plus the gaps between
			// shapes when fluentMove is set; part 0 draws nothing.
			float lengthToDraw = part * (fluentMove ? sign.getLengthWithBetweens() : sign.getLength());
			float currentLength = 0;
			PointF lastPoint = null;
			ComparableShape lastShape = null;
			// A shape is drawn whole when the remaining length exceeds it, otherwise only the
			// fraction that fits; the remaining length is always positive here, so the fraction is
			// never 0, which drawShape would treat as whole. Example: lengths 4 and 6, part .5
			// gives target 5, so the first is drawn whole and the second at 1/6.
			for (int i = 0; i < sign.getShapeList().size() && currentLength < lengthToDraw; i++) {
				ComparableShape shape = sign.getShapeList().get(i);
				float shapePart;
				float shapeLength = shape.getLength();
				float currentLengthToDraw = lengthToDraw - currentLength;
				if (currentLengthToDraw > shapeLength) {
					shapePart = -1;
				} else {
					shapePart = currentLengthToDraw / shapeLength;
				}

				lastPoint = drawShape(c, shape, paint, shapePart);
				currentLength += shapeLength;

				lastShape = shape;
				// With fluentMove the straight gap to the next shape uses up length too, so the
				// pen moves across it. Example: lengths 4 and 6 with a gap of 2, part .5 of 12 is
				// 6: first shape whole, then remaining 2 equals the gap, fraction 1, and the loop
				// stops at the gap's end.
				if (fluentMove && shapePart < 0 && i < sign.getShapeList().size() - 1) {
					currentLengthToDraw = lengthToDraw - currentLength;
					Line betweenShapes = new Line(shape.getEnd(), sign.getShapeList().get(i + 1).getStart());
					shapeLength = betweenShapes.getLength();
					if (currentLengthToDraw > shapeLength) {
						shapePart = -1;
					} else {
						shapePart = currentLengthToDraw / shapeLength;
					}

					// the gap is only measured, not painted
					lastPoint = drawShape(c, new Multiline(betweenShapes), null, shapePart);
					currentLength += shapeLength;
				}
			}

			progress = new DrawShapesProgress(lastPoint, lastShape);
		}

		return progress;
	}

	/**
	 * Draw shape
	 * @param c Canvas
	 * @param shape shape to draw
	 * @param linePaint paint of lines
	 * @param part Fraction of the shape to draw (when not positive, whole shape is drawn).
	 * @return Last point of shape pointed to by @part
	 */
	public final static PointF drawShape(Canvas c, ComparableShape shape, Paint linePaint, float part) {
		return  drawShape(c, shape, linePaint, part, true);
	}

	/**
	 * withWorkaround only matters for arcs, choosing between the polyline path and Canvas.drawArc.
	 */
	public final static PointF drawShape(Canvas c, ComparableShape shape, Paint linePaint, float part, boolean withWorkaround) {
		PointF end;
		// Any shape that is not a Multiline is cast to Arc, so other shape types throw
		// ClassCastException.
		if (shape instanceof Multiline) {
			Multiline s = (Multiline) shape;
			// Only a positive part shortens the line, to length × part through
			// ShapeUtils.cutOrExtendLine; zero or negative keeps it whole.
			if (part > 0) {
				float lengthToDraw = s.getLength() * part;
				s = (Multiline) ShapeUtils.cutOrExtendLine(s, lengthToDraw);
			}
			// With a null paint nothing is drawn but the end point is still computed.
			if (linePaint != null) {
				List<Line> lines = new ArrayList<Line>(s.getShapes());
				for (Line l : lines) {
					c.drawLine(l.start.x, l.start.y, l.end.x, l.end.y, linePaint);
				}
			}
			end = s.getEnd();

		} else { // Arc
			Arc arc = (Arc) shape;
			eu.fenteno.mw.shapes.RectF b = arc.getBounds();
			float lengthToDraw;
			if (part > 0) {
				// Part scales the sweep angle: a sweep of 180 with part .25 draws 45 degrees.
				lengthToDraw = arc.sweepAngle * part;
			} else {
				lengthToDraw = arc.sweepAngle;
			}
			if (linePaint != null) {
				RectF rect = new RectF(b.leftTop.x, b.leftTop.y, b.rightBottom.x, b.rightBottom.y);
				// When the workaround is allowed and the canvas reports a matrix, the arc is drawn
				// as an interpolated polyline instead of with drawArc.
				if (withWorkaround && c.getMatrix() != null) {
					drawArcWorkaround2(c, new Arc(arc.startAngle, lengthToDraw, arc.bounds), linePaint);
				} else {
					c.drawArc(rect, arc.startAngle, lengthToDraw, false, linePaint);
				}
			}
			// Uses the shortened sweep, so for a partial arc this is where drawing stopped.
			end = new Arc(arc.startAngle, lengthToDraw,  arc.getBounds()).getEnd();
		}

		return end;
	}

	public final static void drawRect(Canvas c, eu.fenteno.mw.shapes.RectF rect, Paint paint) {
		c.drawRect(new RectF(rect.leftTop.x, rect.leftTop.y, rect.rightBottom.x, rect.rightBottom.y), paint);
	}

	/**
	 * Draws in device coordinates: r is mapped through the canvas matrix, the matrix is cleared,
	 * and the stroke width is scaled with mapRadius so thickness matches. r is changed in place;
	 * the matrix and stroke width are restored afterwards.
	 */
	public static void drawArcWorkaround(Canvas c, RectF r, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
		float strokeWidth = paint.getStrokeWidth();
		Matrix m = c.getMatrix();
		c.save();
		c.setMatrix(null);
		m.mapRect(r);
		paint.setStrokeWidth(m.mapRadius(strokeWidth));
		c.drawArc(r, startAngle, sweepAngle, useCenter, paint);
		c.restore();
		paint.setStrokeWidth(strokeWidth);
	}

	public static void drawArcWorkaround2(Canvas c, Arc a, Paint paint) {
		// The arc becomes the Multiline from interpolate(64), drawn whole as line segments with
		// the workaround flag off.
		Multiline curve = a.interpolate(64);
		drawShape(c, curve, paint, -1, false);
	}
}
