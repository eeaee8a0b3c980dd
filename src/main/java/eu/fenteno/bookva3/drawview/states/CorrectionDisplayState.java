/*
 * Animates the correction of a drawn sign toward its hint, then hands over to the note state.
 * start skips straight to NOTE_DISPLAYED when there is no hint or the drawn shapes contain an arc.
 * Otherwise it builds a value animator from 0 to the hint's total endpoint difference. The
 * animator's start listener wraps the shape list in a new corrected Sign. Each frame, the current
 * value goes to the hint's animateToAdjust before that sign is drawn.
 */
package eu.fenteno.bookva3.drawview.states;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.analyze.detail.CompletedSign;
import eu.fenteno.mw.analyze.detail.DrawingHint;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Sign;

import java.util.List;

public class CorrectionDisplayState extends AbstractDrawState<ValueAnimator> {
	private Paint correctionPaint;

	public CorrectionDisplayState(DrawViewContext drawViewContext) {
		super(drawViewContext);
	}

	@Override
	public State getState() {
		return State.CORRECTION_DISPLAYED;
	}

	@Override
	protected void initPaints() {
		super.initPaints();
        correctionPaint = new Paint();
        correctionPaint.setAntiAlias(true);
        correctionPaint.setStyle(Paint.Style.STROKE);
        correctionPaint.setStrokeCap(Paint.Cap.ROUND);
        correctionPaint.setARGB(255, 0, 0, 200);
        correctionPaint.setStrokeWidth(AbstractDrawState.DEFAULT_STROKE_WIDTH / drawViewContext.getParentView().getResources().getDisplayMetrics().density);
    }

	@Override
	public void start() {
		final DrawingHint drawingHint = drawViewContext.getDrawingHint();
		if (drawingHint == null || drawViewContext.getShapeList().hasArc()) {
			drawViewContext.onChange(State.NOTE_DISPLAYED);
		} else {
			List<CompletedSign.Endpoint> endpoints = drawingHint.getEndpointsToAdjust();
			final float totalDiff = drawingHint.getTotalEndpointDiff();
			animator = ValueAnimator.ofFloat(0, totalDiff);
			// About 800 ms per endpoint, capped at 2 s: two endpoints give 1600 ms, three give
			// 2000.
			animator.setDuration(Math.min(endpoints.size() * 800, 2000));
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					drawViewContext.setCorrectedSign(new Sign(drawViewContext.getShapeList()));
				}

				@Override
				public void onAnimationRepeat(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (drawViewContext.getCorrectedSign() != null) {
						Log.d(TAG, "Correction animator ended, corrected sign: " + drawViewContext.getCorrectedSign().toVerboseString());
						drawViewContext.saveShapeImages("correction", drawViewContext.getCorrectedSign().getShapeList());
						drawViewContext.onChange(State.NOTE_DISPLAYED);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {}
			});

			// Queued on the handler rather than started inline, so the animator begins on that
			// handler's thread.
			drawViewContext.getHandler().post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Starting correction animator.., " + totalDiff + ", " + animator.getDuration());

					List<CompletedSign.Endpoint> endpoints = drawingHint.getEndpointsToAdjust();
					for (int i = 0; i < endpoints.size(); i++) {
						Log.d(TAG, "Endp. to adjust " + i + " " + endpoints.get(i));
					}

					animator.start();
				}
			});
		}
	}

	@Override
	public void process(Canvas c) {
		// Draws the user's shapes first so the corrected sign appears over them; -1 is passed once
		// the animator is not running.
		super.process(c);
		if (animator != null && animator.isRunning()) {
			animateCorrection(c, (Float)animator.getAnimatedValue());
		} else {
			animateCorrection(c, -1f);
		}
	}

	private void animateCorrection(Canvas c, float animatedNote) {
		final DrawingHint drawingHint = drawViewContext.getDrawingHint();
		final Sign correctedSign = drawViewContext.getCorrectedSign();
		// Nothing is drawn until the animator's start listener has created the corrected sign.
		if (drawingHint != null && correctedSign != null) {
			drawingHint.animateToAdjust(animatedNote, correctedSign);

			for (ComparableShape shape : correctedSign.getShapeList()) {
				drawViewContext.drawShape(c, shape, correctionPaint, -1f);
			}
		}
	}

}
