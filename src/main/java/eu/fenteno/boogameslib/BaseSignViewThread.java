/*
 * Drawing helpers for surface-view threads that render signs: a canvas transform that fits the
 * sign area, point mapping between screen and sign coordinates, shape drawing, a tiled background
 * and animator checks. The constructor calls the subclass's initPaints and then creates a media
 * player, which release frees. Subclasses set the transform with prepareCanvas before drawing, and
 * mapPoint then converts coordinates back through the canvas's current matrix.
 */
package eu.fenteno.boogameslib;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.view.SurfaceHolder;

import eu.fenteno.boogameslib.util.BookvaMediaPlayer;
import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mogulib2.ui.surface.AbstractViewThread;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.PointF;

import java.util.List;

/**
 * Base class for view threads that draw signs.
 */
public abstract class BaseSignViewThread extends AbstractViewThread {
	private static final String TAG = "BaseSignViewThread";
	
	protected boolean redrawRequired = false;
	
	protected BookvaMediaPlayer bookvaMediaPlayer;

	public BaseSignViewThread(SurfaceHolder surfaceHolder, Context context, Handler handler, BaseSurfaceView parentView) {
		super(surfaceHolder, context, handler, parentView);
		
		// Called from within the constructor chain, before subclass field initializers run, so
		// implementations must not rely on their own initialized fields.
		initPaints();
		
		bookvaMediaPlayer = new BookvaMediaPlayer();
		bookvaMediaPlayer.init(context);
	}
	
	protected abstract void initPaints();

	protected void prepareCanvas(Canvas c, float paddingX, float paddingY) {
		c.setMatrix(getMatrix(c, paddingX, paddingY));
	}
	
	protected void prepareCanvas(Canvas c, float padding) {
		c.setMatrix(getMatrix(c, padding, padding));
	}

	protected Matrix getMatrix(Canvas c, float paddingX, float paddingY) {
		// The transform fits sign coordinates into the whole canvas inset by the paddings, passing
		// SignDrawUtils.H2W_RATIO.
		return SignDrawUtils.getSignTransformationMatrix(new RectF(0, 0, c.getWidth(), c.getHeight()), paddingX, paddingY, SignDrawUtils.H2W_RATIO);
	}
	
	public void drawShapes(Canvas c, List<ComparableShape> shapes, Paint linePaint){
		for (ComparableShape compShape : shapes) {
			drawShape(c, compShape, linePaint, -1);
		}
	}
	
	public void drawShape(Canvas c, ComparableShape compShape, Paint linePaint) {
		drawShape(c, compShape, linePaint, -1);
	}
	
	public void drawShape(Canvas c, ComparableShape compShape, Paint linePaint, float part) {
		SignDrawUtils.drawShape(c, compShape, linePaint, part);
	}
	
	protected boolean isAnyAnimatorRunning(Animator... anims) {
		boolean ret = false;
		for (Animator anim : anims) {
			// Null entries are skipped; the result is true as soon as one animator is running.
			if (anim != null && anim.isRunning()) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	protected boolean isAnyAnimatorRunning(List<? extends Animator> anims) {
		boolean ret = false;
		// A null list counts as nothing running.
		if (anims != null) {
			for (Animator anim : anims) {
				if (anim != null && anim.isRunning()) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	protected void cancelAnimatorIfRunning(final Animator... anims) {
		for (final Animator anim : anims) {
			// Only non-null animators that are running are cancelled.
			if (anim != null && anim.isRunning()) {
				// Cancel is posted to the handler's thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						anim.cancel();
					}
				});
			}
		}
	}
	
	public PointF mapPoint(PointF point, Canvas c) {
		return mapPoint(point.x, point.y, c);
	}

	public RectF mapPoint(RectF rect, Canvas c) {
		PointF leftTopMapped = mapPoint(rect.left, rect.top, c);
		PointF botRightMapped = mapPoint(rect.right, rect.bottom, c);
		
		// Only two corners are mapped, so the result is exact for scale and translation
		// transforms.
		return new RectF(leftTopMapped.x, leftTopMapped.y, botRightMapped.x, botRightMapped.y);
	}
	
	protected PointF mapPoint(float x, float y, Canvas c) {
		float[] vals = new float[] {x, y};
		Matrix temp = new Matrix();
		// Inverting turns screen coordinates, such as a touch, into sign coordinates; if the
		// matrix cannot be inverted, temp stays identity and the point comes back unchanged.
		c.getMatrix().invert(temp);
		temp.mapPoints(vals);
		return new PointF(vals[0], vals[1]);
	}

	public PointF unmapPoint(float x, float y, Canvas c) {
		float[] vals = new float[] {x, y};
		// Forward mapping, the reverse of mapPoint: sign coordinates to screen coordinates.
		c.getMatrix().mapPoints(vals);
		return new PointF(vals[0], vals[1]);
	}
	
	protected PointF mapPoint(float x, float y, Canvas canvas, float horizontalPadding, float verticalPadding) {
		PointF mappedPosition = mapPoint(x, y, canvas);
		// Padding is added after mapping, in sign coordinates.
		return new PointF(mappedPosition.x + horizontalPadding, mappedPosition.y + verticalPadding);
	}
	
	protected void drawBackground(Canvas c, Paint backgroundPaint) {
		c.save();
		// Clearing the matrix paints the tiled texture in screen space, unscaled by the sign
		// transform; restore brings the transform back.
		c.setMatrix(null);
		c.drawPaint(backgroundPaint);
		c.restore();
	}
	
	protected void drawOvalWorkaround(Canvas c, RectF r, Paint p) {
		Matrix m = c.getMatrix();
		c.save();
		c.setMatrix(null);
		// mapRect changes r in place, so afterwards the caller's rectangle holds screen
		// coordinates.
		m.mapRect(r);
		c.drawOval(r, p);
		c.restore();
	}
	
	protected Paint createBackgroundPaint() {
		Paint backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		Bitmap backgroundBitmap = BitmapFactory.decodeResource(parentView.getResources(), R.drawable.stoff_gray);
        // Without the bitmap, the paint is returned without a shader.
        if (backgroundBitmap == null) {
        	Log.w(TAG, "Can't find bitmap for shader!");
        } else {
	        BitmapShader bitmapShader = new BitmapShader(backgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        backgroundPaint.setShader(bitmapShader);
        }
        return backgroundPaint;
	}
	
	@Override
	protected void release() {
		// Frees the player created in the constructor.
		bookvaMediaPlayer.release();
	}
	
	public BookvaMediaPlayer getBookvaMediaPlayer() {
		return bookvaMediaPlayer;
	}
}
