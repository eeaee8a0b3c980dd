/*
 * Base for states where the user draws: it builds a blue line paint and a green hint paint, sets
 * up a SignDetailComparer with a 2000 ms time checker and the area the canvas allows, and animates
 * a hint by growing its suggested shapes along their total length. start, cancel and onTouch are
 * empty and isRunning reports true, so the state stays active until the context switches it.
 * Subclasses receive the hint, which may be null, through onDrawingCompleted.
 */
package eu.fenteno.bookva3.drawview.states;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.analyze.ShapeAnalyzer;
import eu.fenteno.mw.analyze.detail.AcceptedDrawingRect;
import eu.fenteno.mw.analyze.detail.CompletedSign;
import eu.fenteno.mw.analyze.detail.DrawingHint;
import eu.fenteno.mw.analyze.detail.SignDetailComparer;
import eu.fenteno.mw.analyze.util.DefaultMaxTimeChecker;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.util.PointUtils;

import java.util.List;

public abstract class AbstractDrawingDrawState <HINT extends DrawingHint> implements DrawState {

	private static final String TAG = "DrawingDrawState";

	protected ShapeAnalyzer shapeAnalyzer = new ShapeAnalyzer();
	protected Paint linePaint, drawingHintPaint;
	protected DrawViewContext drawViewContext;
	protected SignDetailComparer signDetailComparer = new SignDetailComparer(shapeAnalyzer);
	protected long startHintingTime;
	protected ValueAnimator drawingHintAnimator = null;

	public AbstractDrawingDrawState(DrawViewContext drawViewContext) {
		this.drawViewContext = drawViewContext;
        initPaints();
		// Holds a moment two seconds after construction, in epoch milliseconds.
		startHintingTime = System.currentTimeMillis() + 2000;
        signDetailComparer.setCompareMaxTimeChecker(new DefaultMaxTimeChecker(2000));
	}

    protected void initPaints() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setARGB(255, 0, 0, 200);
        // Stroke width is divided by screen density: with density 2 the default 0.15 becomes
        // 0.075.
        linePaint.setStrokeWidth(AbstractDrawState.DEFAULT_STROKE_WIDTH / drawViewContext.getParentView().getResources().getDisplayMetrics().density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        drawingHintPaint = new Paint(linePaint);
        drawingHintPaint.setARGB(255, 0, 255, 0);
        drawingHintPaint.setStrokeWidth(AbstractDrawState.DEFAULT_STROKE_WIDTH / drawViewContext.getParentView().getResources().getDisplayMetrics().density);
    }

	@Override
	public void process(Canvas c) {
		drawViewContext.drawCurrentShapes(c);
	}

	@Override
	public State getState() {
		return DrawState.State.DRAWING;
	}

	@Override
	public void start() {

	}

	@Override
	public void cancel() {

	}

	@Override
	public boolean isRunning() {
		return true;
	}

	@Override
	public void onTouch() {

	}

	protected void setAcceptedDrawingArea(Canvas c) {
		RectF rect = drawViewContext.calculateRectForAcceptedDrawingArea(c);
		signDetailComparer.setAcceptedDrawingArea(new AcceptedDrawingRect(rect));
		Log.d(TAG, "Using accepted drawing area: " + rect.toShortString());
	}

	/**
	 * Walks the suggested shapes in order, treating animatedValue as the length drawn so far:
	 * shapes fully passed are drawn whole, the one it falls inside is drawn partly, and later ones
	 * are skipped. With lengths 2 and 3 and value 3.5, the first gets 1 and the second gets (3.5 -
	 * 2) / 3 = 0.5.
	 */
	protected void drawTheHint(Canvas c, float animatedValue, DrawingHint drawingHint) {
		float length = 0;
		for (ComparableShape s : drawingHint.getShapes(CompletedSign.CompletionType.CURRENT_SUGGESTION, CompletedSign.CompletionType.SUGGESTION)) {
			if (length > animatedValue) break;
			float shapeLen = s.getLength();
			float mult = animatedValue > length + shapeLen ? 1 : (animatedValue - length) / shapeLen;
			drawViewContext.drawShape(c, s, drawingHintPaint, mult);
			length += shapeLen;
		}
	}

	protected void animateDrawingHint(final HINT drawingHint) {
		boolean animatorStarted = false;
		if (drawingHint != null) {
			List<ComparableShape> completion = drawingHint.getShapes(CompletedSign.CompletionType.CURRENT_SUGGESTION, CompletedSign.CompletionType.SUGGESTION);
			if (!completion.isEmpty()) {
				float totalLength = 0;
				for (ComparableShape c: completion)
					totalLength += c.getLength();
				Log.d(TAG, "Drawing hint calculated: " + completion);
				Log.d(TAG, "Completed sign: " + drawingHint.toString());
				// Runs from 0 to the summed length of the suggested shapes, looping forever (-1 is
				// ValueAnimator.INFINITE) at 1.5 s per pass. It is started through the handler, so
				// it begins on that handler's thread.
				drawingHintAnimator = ValueAnimator.ofFloat(0, totalLength);
				drawingHintAnimator.setDuration(1500);
				drawingHintAnimator.setRepeatCount(-1);

				drawViewContext.getHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Starting drawing hint animator...");
						drawingHintAnimator.start();
					}
				});
				animatorStarted = true;
			}
		}
		if (!animatorStarted) {
			Log.d(TAG, "No hints found");
		}
		// Runs whether or not a hint was found, so subclasses must accept null here.
		onDrawingCompleted(drawingHint);
	}

	protected abstract void onDrawingCompleted(HINT drawingHint);

	protected boolean addNextConnected(ComparableShape current, ComparableShape previous, DrawingHint hint) {
		boolean addedHint = false;
		// Adds current as a suggestion only when it starts where previous ends
		// (PointUtils.floatsEqual with 0.1) and is of a different shape class; the result tells
		// whether it was added.
		if (PointUtils.floatsEqual(previous.getEnd(), current.getStart(), 0.1f) && !current.getClass().equals(previous.getClass())) {
			hint.addShape(current, CompletedSign.CompletionType.SUGGESTION, current, current);
			addedHint = true;
		}
		return addedHint;
	}
}
