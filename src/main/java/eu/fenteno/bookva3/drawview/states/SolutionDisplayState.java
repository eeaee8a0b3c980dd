/*
 * Shows the solution for the sign being drawn, in one of two modes chosen in start(). When there
 * is no drawing hint, or approximated raw shapes exist, the first sign's text is revealed by a
 * DrawText over two seconds and the view then moves to NOTE_DISPLAYED. Otherwise the matched
 * shapes of a CompletedSign hint are traced one by one, with pulsing endpoint dots and a note for
 * each new point, and the view then moves to CORRECTION_DISPLAYED. start() builds the
 * SolutionAnimator, process() reads its current value on each frame, and animateSolution() turns
 * that value into drawing.
 */
package eu.fenteno.bookva3.drawview.states;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import eu.fenteno.bookva3.drawview.util.SolutionAnimator;
import eu.fenteno.mogulib2.ui.text.DrawText;
import eu.fenteno.mogulib2.ui.text.DrawTextContext;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.analyze.CompareDetailsResult;
import eu.fenteno.mw.analyze.ShapeCompare;
import eu.fenteno.mw.analyze.detail.CompletedSign;
import eu.fenteno.mw.analyze.detail.DrawingHint;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.PointUtils;

public class SolutionDisplayState extends AbstractDrawState<SolutionAnimator> {

    private Paint solutionPaint;
    private Paint endPointPaint;

    /**
     * Fraction of a shape's tracing unit spent on the pulse at each end; the 0.7 divisor in
     * animateSolution is the middle that remains, 1 - 2 × 0.15.
     */
    private static final float ENDPOINT_ANIMATION_PART = 0.15f;

    /**
     * Created only in sign-only mode, which is also the only mode that reads it.
     */
    private DrawText drawText;
    /**
     * Set again on every start() call and read on each frame to pick the drawing mode.
     */
    private boolean showSignOnly = false;

    public SolutionDisplayState(DrawViewContext drawViewContext) {
        super(drawViewContext);
    }

    @Override
    public State getState() {
        return State.SOLUTION_DISPLAYED;
    }

    @Override
    protected void initPaints() {
        super.initPaints();
        endPointPaint = new Paint();
        endPointPaint.setAntiAlias(true);
        endPointPaint.setARGB(255, 0, 0, 200);
        endPointPaint.setStyle(Paint.Style.FILL);

        this.solutionPaint = new Paint();
        solutionPaint.setAntiAlias(true);
        solutionPaint.setStyle(Paint.Style.STROKE);
        solutionPaint.setStrokeCap(Paint.Cap.ROUND);
        solutionPaint.setARGB(255, 0, 200, 0);
        // The stroke width is the constant divided by the screen density, so at density 2.0 it is
        // half of DEFAULT_STROKE_WIDTH.
        solutionPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH / drawViewContext.getParentView().getResources().getDisplayMetrics().density);
    }

    @Override
    public void start() {
        final DrawingHint hint = drawViewContext.getDrawingHint();
        // Only the first sign to draw is used here; its shape count sets the length of the tracing
        // animation.
        final Sign drawingSign = drawViewContext.getSignsToDraw().get(0);

        // Sign-only mode is chosen when no hint exists or when approximated raw shapes are
        // present, even if a hint exists.
        this.showSignOnly = hint == null || !drawViewContext.getApproxim2RawShapes().isEmpty();
        if (showSignOnly) {
            Log.d(TAG, "No drawing hint found, just draw the sign");
            drawText = createDrawText(solutionPaint, drawViewContext);
            animator = new SolutionAnimator();

            // The text reveal always runs from 0 to 1 over a fixed 2000 ms.
            animator.setFloatValues(0, 1.0f);
            int showSignDuration = 2000;
            animator.setDuration(showSignDuration);
        animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    startDisplayAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                private void startDisplayAnimation() {
                    drawViewContext.onChange(State.NOTE_DISPLAYED);
                }
            });
        } else {
            // Each shape gets two integer animation units: an even one in which it is traced and
            // an odd one in which it is shown whole. The range runs one past that count. For 3
            // shapes the values run 0..7 over min(4800, 4000) = 4000 ms; for 2 shapes they run
            // 0..5 over 3200 ms.
            int endPointCount = drawingSign.getShapeList().size() * 2;

            animator = new SolutionAnimator();
            animator.setFloatValues(0, endPointCount + 1);
            int duration = Math.min(endPointCount * 800, 4000);
            animator.setDuration(duration);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    startCorrectionAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                private void startCorrectionAnimation() {
                    drawViewContext.onChange(State.CORRECTION_DISPLAYED);
                }
            });
        }

        // The animator is started from the context's handler queue rather than inside start()
        // itself.
        drawViewContext.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Starting solution animator for " + drawViewContext.getShapeList().toVerboseString());
                animator.start();
            }
        });
    }

    @Override
    public void process(Canvas canvas) {
        super.process(canvas);

        // Outside a running animation the value 1.0 is used; in sign-only mode this draws the text
        // fully.
        if (animator != null && animator.isRunning()) {
            animateSolution(canvas, (Float) animator.getAnimatedValue());
        } else
            animateSolution(canvas, 1.0f);

    }

    private void animateSolution(Canvas canvas, Float animatedValue) {
        if (showSignOnly) {
            final RectF rectF = createDrawBounds(canvas, drawViewContext.getShapeList());
            drawText.drawText(canvas, rectF, animatedValue);
        } else {
            // The integer part picks the unit and the fraction is the progress inside it. At 2.5
            // the first matched shape is drawn whole, the second is traced halfway, and the loop
            // returns at the third.
            int endPointPart = animatedValue.intValue();
            float endPointPercent = animatedValue - endPointPart;

            // draw end point before drawing a line
            int pointIndex = 0;
            PointF lastDrawnEndPoint = null;
            for (int shapeIndex = 0; shapeIndex < drawViewContext.getShapeList().getShapeList().size(); shapeIndex++) {
                final ComparableShape shape = drawViewContext.getShapeList().getShapeList().get(shapeIndex);

                // Shapes are drawn only with a CompletedSign hint, and only those its compare
                // result matches; unmatched shapes do not advance pointIndex.
                if (drawViewContext.getDrawingHint() instanceof CompletedSign) {
                    final CompareDetailsResult compareResult = ((CompletedSign) drawViewContext.getDrawingHint()).getCompareResult();

                    final ShapeCompare match = compareResult.findMatch(shape);
                    if (match != null) {
                        // matched shapes are animated one after another in list order, two animation steps per shape
                        if (pointIndex == endPointPart / 2 && endPointPart % 2 == 0) {
                            // start point
                            boolean hasStartPoint = false;
                            // A start dot pulses unless the start point equals the end point
                            // already drawn in this pass; in that case the line begins at once.
                            if (lastDrawnEndPoint == null || !PointUtils.floatsEqual(shape.getStart(), lastDrawnEndPoint)) {
                                hasStartPoint = true;
                                float endPointVisibility = 0.0f;
                                if (endPointPercent < ENDPOINT_ANIMATION_PART) {
                                    // the endpoint grows and shrinks again within the endpoint part
                                    float p = endPointPercent;
                                    // Rises linearly from 0 at p = 0 to 1 at p = 0.075, then falls
                                    // back to 0 at p = 0.15.
                                    endPointVisibility = 1 - Math.abs(ENDPOINT_ANIMATION_PART / 2 - p) / (ENDPOINT_ANIMATION_PART / 2);
                                }

                                drawEndpoint(canvas, shape.getStart(), endPointVisibility);
                            }
                            if (!hasStartPoint || endPointPercent > ENDPOINT_ANIMATION_PART) {
                                // With a start dot, the line waits for the pulse and fills the
                                // middle 0.7. At a fraction of 0.5 it is (0.5 - 0.15) / 0.7 = 0.5
                                // drawn, and it is complete at 0.85, when the end pulse begins.
                                // Without a start dot it is complete at 0.7.
                                float linePercent = hasStartPoint ? endPointPercent - ENDPOINT_ANIMATION_PART : endPointPercent;
                                linePercent /= 0.7f;

                                // The history check makes each distinct point play a note only
                                // once per animator. The note number is the count of distinct
                                // points so far, so notes go 1, 2, 3 and on.
                                if (!animator.containsHistory(shape.getStart())) {
                                    animator.addHistory(shape.getStart());
                                    drawViewContext.getBookvaMediaPlayer().playNote(animator.getHistorySize());
                                }

                                drawViewContext.drawShape(canvas, shape, solutionPaint, linePercent > 1 ? 1.0f : linePercent);
                            }
                            if (endPointPercent > 1 - ENDPOINT_ANIMATION_PART) {
                                // Mirrors the start pulse over the last 0.15: full at a fraction
                                // of 0.925 and back to 0 at 1.
                                float endPointVisibility = 1 - Math.abs(ENDPOINT_ANIMATION_PART / 2 - (1 - endPointPercent)) / (ENDPOINT_ANIMATION_PART / 2);

                                drawEndpoint(canvas, shape.getEnd(), endPointVisibility);
                                lastDrawnEndPoint = shape.getEnd();
                                // Same one-note-per-point rule as for start points, using the
                                // points compared by the animator's equalizer.
                                if (!animator.containsHistory(shape.getEnd())) {
                                    animator.addHistory(shape.getEnd());
                                    drawViewContext.getBookvaMediaPlayer().playNote(animator.getHistorySize());
                                }
                            }
                        } else if (pointIndex > endPointPart / 2) {
                            // no more endpoints after part index
                            return;
                        } else {
                            // Shapes whose units have already passed are drawn whole, with -1
                            // passed as the progress.
                            drawViewContext.drawShape(canvas, shape, solutionPaint, -1);
                        }
                        pointIndex++;
                    }
                }
            }
        }
    }

    private void drawEndpoint(Canvas canvas, PointF pos, float visibility) {
        // No circle is drawn when nullEqual holds for the visibility; otherwise the radius scales
        // linearly with it, so it is half size at 0.5.
        if (!PointUtils.nullEqual(visibility)) {
            float r = 0.26250002f;
            canvas.drawCircle(pos.x, pos.y, visibility * r, endPointPaint);
        }
    }

    @Override
    public void cancel() {
        // Only a running animator is cancelled; if none was started or it has already finished,
        // this does nothing.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    /**
     * Insets the canvas clip rectangle by the padding fractions on each side. With a width of 1000
     * and an X padding of 0.1, the left edge moves in by 100 and the right edge by 100.
     */
    protected static RectF createDrawBounds(Canvas canvas) {
        final Rect clipBounds = canvas.getClipBounds();
        return new RectF(clipBounds.left + clipBounds.width() * DRAWING_PADDING_X,
                clipBounds.top + clipBounds.height() * DRAWING_PADDING_Y,
                clipBounds.right - clipBounds.width() * DRAWING_PADDING_X,
                clipBounds.bottom - clipBounds.height() * DRAWING_PADDING_Y
        );
    }

    /**
     * Applies the same inset to the sign's own bounds instead of the canvas; this is the text area
     * in sign-only mode.
     */
    protected static RectF createDrawBounds(Canvas canvas, Sign drawing) {
        final eu.fenteno.mw.shapes.RectF shapeBounds = drawing.getBounds();

        return new RectF(shapeBounds.leftTop.x + shapeBounds.getWidth() * DRAWING_PADDING_X,
                shapeBounds.leftTop.y + shapeBounds.getHeight() * DRAWING_PADDING_Y,
                shapeBounds.rightBottom.x - shapeBounds.getWidth() * DRAWING_PADDING_X,
                shapeBounds.rightBottom.y - shapeBounds.getHeight() * DRAWING_PADDING_Y
        );
    }

    /**
     * Lays out the text of the first sign to draw, with the same padding fractions as the bounds
     * and no scaling.
     */
    protected static DrawText createDrawText(Paint solutionPaint, DrawViewContext drawViewContext) {
        DrawTextContext drawTextContext = new DrawTextContext(solutionPaint);
        drawTextContext.setSignPaddingX(DRAWING_PADDING_X);
        drawTextContext.setSignPaddingY(DRAWING_PADDING_Y);
        drawTextContext.setScale(DrawTextContext.Scale.NoScale);
        return new DrawText(drawTextContext, drawViewContext.getSignsToDraw().get(0));
    }
}
