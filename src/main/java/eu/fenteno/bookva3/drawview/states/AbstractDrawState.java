/*
 * Base for animated drawing-view states: it keeps a DrawViewContext, a main animator of type A,
 * optional pre and post value animators, and a touch flag. createSet chains a 0-to-1 pre phase,
 * the given main animator and, if asked, a 1-to-0 post phase into one AnimatorSet. When the pre
 * phase ends or is cancelled, internalState moves from PRE to SHOW. A touch cancels a running main
 * animator unless a subclass overrides cancelOnTouch, and start clears the flag and stops any
 * earlier run.
 */
package eu.fenteno.bookva3.drawview.states;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import eu.fenteno.bookva3.drawview.util.PointEvent;

public abstract class AbstractDrawState <A extends Animator> implements DrawState {

	protected enum InternalState {
		PRE, SHOW, POST
	};

    public static final float DEFAULT_STROKE_WIDTH = 0.15f;

    protected static String TAG = "DrawState";

    protected InternalState internalState = InternalState.PRE;
	protected ValueAnimator preAnimator;
	protected A animator;
	protected ValueAnimator postAnimator;
	protected DrawViewContext drawViewContext;
	protected boolean touched;

	public AbstractDrawState(DrawViewContext drawViewContext) {
		this.drawViewContext = drawViewContext;
		// Called from the constructor, so a subclass override runs before the subclass's own field
		// initializers; a field set there must not also have an initializer, or that initializer
		// will overwrite it.
		initPaints();
	}

	protected void initPaints() {}

	@Override
	public void process(Canvas c) {
		drawViewContext.drawCurrentShapes(c);
	}

	public static void drawTextWorkaround(Canvas c, final String text,
			float x, float y, Paint paint) {
		float textSize = paint.getTextSize();
		c.save();
		// Draws at 1000 times the coordinates and text size under a 1/1000 scale, so the text
		// lands at the same place and size: size 0.05 at (0.3, 0.4) becomes size 50 at (300, 400).
		// The paint's original size is restored afterwards.
		c.scale(1.f / 1000, 1.f / 1000);
		paint.setTextSize(textSize * 1000);
		c.drawText(text, x * 1000, y * 1000, paint);
		c.restore();
		paint.setTextSize(textSize);
	}

	@Override
	public void cancel() {
		if (this.isRunning()) {
            animator.cancel();
        }
	}

	@Override
	public boolean isRunning() {
		return animator != null && animator.isRunning();
	}

	@Override
	public void onTouch() {
		touched = true;
		if (cancelOnTouch()) cancel();
	}

	@Override
	public void processDrawPosition(Canvas c, PointEvent drawPosition) {

	}

	protected boolean cancelOnTouch() {
		return true;
	}

	@Override
	public void start() {
		touched = false;
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
	}

	protected AnimatorSet createSet(long duration, A animator,
			boolean initPost) {
		final AnimatorSet set = new AnimatorSet();
		preAnimator = new ValueAnimator();
		preAnimator.setFloatValues(0, 1);
		preAnimator.setDuration(duration);
		preAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				internalState = InternalState.SHOW;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				internalState = InternalState.SHOW;
			}
		});
		if (initPost) {
            this.postAnimator = createPostAnimator(duration);
            set.playSequentially(preAnimator, animator, postAnimator);
        } else {
            set.playSequentially(preAnimator, animator);
        }
		return set;
	}

	protected ValueAnimator createPostAnimator(long duration) {
		postAnimator = new ValueAnimator();
		postAnimator.setFloatValues(1, 0);
		postAnimator.setDuration(duration);
		return postAnimator;
	}

    public static Paint createStencilPaint(Paint linePaint, DrawViewContext drawViewContext) {
        Paint strokePaint = new Paint(linePaint);
        strokePaint.setARGB(255, 200, 200, 200);
        // Half the default stroke width, divided by screen density; with density 2 it is 0.0375.
        strokePaint.setStrokeWidth(0.075f / drawViewContext.getParentView().getResources().getDisplayMetrics().density);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        return strokePaint;
    }

}
