/*
 * Shows the target sign before the user draws it, then hands over to a drawing state. While a pre
 * animator runs, a grey overlay is painted as a centred band sized by its value. The tracing
 * animator then feeds its 0 to 1 value to the text drawer as progress, with a hand image at the
 * reported end point. When tracing ends, the full sign stays up while the letter sound plays, and
 * the overlay band then collapses. start builds the animators, and their listeners set
 * internalState to POST. process is called per frame, paints according to whichever animator is
 * running, and creates the post animator itself. getNextState picks the follow-up state.
 */
package eu.fenteno.bookva3.drawview.states;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import eu.fenteno.mogulib2.svg.SvgCanvasListener;
import eu.fenteno.mogulib2.svg.SvgUtil;
import eu.fenteno.mogulib2.ui.text.DrawText;
import eu.fenteno.mogulib2.ui.text.DrawTextContext;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.PointF;

public class ExerciseDisplayState extends AbstractDrawState<ValueAnimator> {

    protected Paint linePaint;
    protected Paint bkgOverlay;
    private DrawText drawTextExercise;
    /**
     * Wall-clock time at which POST was entered; process waits 1500 ms past it before starting the
     * post animator, unless a touch came first.
     */
    private long postStartTime;

    public ExerciseDisplayState(DrawViewContext drawViewContext) {
        super(drawViewContext);
    }

    @Override
    public State getState() {
        return State.SHOW_EXERCISE;
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setARGB(255, 0, 0, 200);
        // The default width is divided by the display density, so a width of 8 on a density of 2
        // strokes at 4.
        linePaint.setStrokeWidth(DEFAULT_STROKE_WIDTH / drawViewContext.getParentView().getResources().getDisplayMetrics().density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        bkgOverlay = new Paint();
        // Alpha 150 of 255 leaves the light grey overlay partly see-through over whatever is under
        // it.
        bkgOverlay.setARGB(150, 210, 210, 210);
        bkgOverlay.setStyle(Paint.Style.FILL);

        DrawTextContext drawTextContext = new DrawTextContext(linePaint);
        drawTextContext.setSignPaddingX(DRAWING_PADDING_X);
        drawTextContext.setSignPaddingY(DRAWING_PADDING_Y);
        drawTextContext.setScale(DrawTextContext.Scale.NoScale);
        // Only the first sign of getSignsToDraw is shown, so initPaints needs that list to be
        // non-empty.
        drawTextExercise = new DrawText(drawTextContext, drawViewContext.getSignsToDraw().get(0));
    }

    @Override
    public void start() {
        super.start();

        // The tracing value runs from 0 to 1 over 3000 ms, after a 500 ms delay, and process
        // passes it on as the drawing progress.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setStartDelay(500L);
        animator.setDuration(3000L);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // Runs on both end and cancel, so a touch that cancels the tracing still moves to
            // POST, stamps the time and plays the letter sound; a cancel is followed by the end,
            // which then finds POST already set and does nothing.
            void onEnd() {
                if (internalState == InternalState.POST) return;
                internalState = InternalState.POST;
                postStartTime = System.currentTimeMillis();

                drawViewContext.getBookvaMediaPlayer().playLetter(
                        drawViewContext.getSignsToDraw().get(0).getCharCode(),
                        drawViewContext.getModule().getLocale(), null);
            }
        });
        // The animator set from the base state's createSet is built and started from a posted
        // runnable, so start returns before any animation begins.
        drawViewContext.getHandler().post(new Runnable() {
            @Override
            public void run() {
                createSet(500, animator, false).start();
            }
        });
    }

    private void onStartDrawing() {
        Log.d(TAG, "onStartDrawing()");
        // End or cancel callbacks can arrive after the view has moved to another state; this check
        // keeps a late callback from erasing shapes or switching state again.
        if (drawViewContext.getCurrentState().getState() != getState()) return;

        drawViewContext.eraseShapes();
        drawViewContext.onChange(getNextState());
    }

    /**
     * ExerciseSimpleDisplayState overrides this to lead into DRAWING_SIMPLE.
     */
    protected State getNextState() {
        return State.DRAWING;
    }

    @Override
    public void process(Canvas c) {
        super.process(c);

        // The phases are checked in order (tracing, pre, post, resting POST, SHOW), so each frame
        // paints exactly one of them.
        if (animator != null && animator.isRunning()) {
            animateExercise(c, (float) animator.getAnimatedValue(), null);
        } else if (preAnimator != null && preAnimator.isRunning()) {
            animateBackground(c, (float) preAnimator.getAnimatedValue());
        } else if (postAnimator != null && postAnimator.isRunning()) {
            Rect bkg = animateBackground(c, (float) postAnimator.getAnimatedValue());
            animateExercise(c, -1, bkg);
        } else if (internalState == InternalState.POST && postAnimator == null) {
            animateExercise(c, -1, null);

            if (touched || System.currentTimeMillis() - postStartTime > 1500) {
                // Assigning postAnimator makes this branch false from now on, so only one post
                // animator is ever built per start.
                postAnimator = createPostAnimator(1500);

                Log.d(TAG, "createPostAnimator");
                postAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        onStartDrawing();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        onStartDrawing();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                // The touch that cut the wait short is consumed here so it does not carry over.
                touched = false;
                drawViewContext.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        postAnimator.start();
                    }
                });
            }
        } else if (internalState == InternalState.SHOW) {
            // Before tracing begins, the overlay covers the whole clip.
            animateBackground(c, -1);
        }
    }

    /**
     * Paints the overlay in screen coordinates and returns the rectangle painted. A negative value
     * fills the whole clip. A value in 0..1 gives a vertically centred band of that fraction of
     * the clip height; for example, a 1000 px tall clip at 0.5 gives top 250 and bottom 750.
     */
    private Rect animateBackground(Canvas c, float animatedValue) {
        c.save();
        c.setMatrix(null);
        Rect clipBounds = c.getClipBounds();

        if (animatedValue >= 0) {
            float h = clipBounds.height() / 2;
            float ah = h * animatedValue;
            clipBounds = new Rect(0, (int) (h - ah), clipBounds.width(), (int) (h + ah));
        }

        c.drawRect(clipBounds, bkgOverlay);
        c.restore();
        return clipBounds;
    }

    /**
     * Draws the sign at progress animatedValue, where -1 means fully drawn. The hand image is
     * placed at the end point that drawText returns, and no hand is drawn when that point is null.
     */
    private void animateExercise(Canvas c, float animatedValue, Rect bkgRect) {
        Rect cb = c.getClipBounds();

        if (bkgRect == null) {
            c.drawPaint(bkgOverlay);
        } else {
            // During the post animation the sign is clipped to the shrinking overlay band, so it
            // vanishes along with the band; the band is in screen coordinates, so the clip is set
            // with the matrix reset.
            Matrix matrix = c.getMatrix();
            c.setMatrix(null);
            c.clipRect(bkgRect);
            c.setMatrix(matrix);
        }

        RectF bounds = createDrawBounds(cb);
        PointF endPoint = drawTextExercise.drawText(c, bounds, animatedValue);
        drawTextExercise.getDrawTextContext().getLastShape();

        if (endPoint != null) {
            // The hand is a square a quarter of the smaller side of the bounds, moved up and left
            // by 5% of its width; 800 by 600 bounds give a 150 wide hand offset by 7.5.
            float handWidth = Math.min(bounds.width(), bounds.height()) / 4;
            float handOffset = handWidth / 100 * 5;
            PointF handCorner = new PointF(endPoint.x - handOffset, endPoint.y - handOffset);
            RectF handArea = new RectF(handCorner.x, handCorner.y, handCorner.x + handWidth, handCorner.y + handWidth);
            SvgCanvasListener l = new SvgCanvasListener(c, handArea);
            SvgUtil.drawSvg(drawViewContext.getContext().getAssets(), l, "images/hand2.svg");
        }
    }

    @Override
    protected boolean cancelOnTouch() {
        return true;
    }

    /**
     * Insets the clip by DRAWING_PADDING_X of its width and DRAWING_PADDING_Y of its height on
     * each side. With both at 0.1, a 1000 by 800 clip gives 100,80 to 900,720. The stencil
     * subclass uses the same bounds.
     */
    protected RectF createDrawBounds(Rect cb) {
        return new RectF(cb.left + cb.width() * DRAWING_PADDING_X, cb.top + cb.height() * DRAWING_PADDING_Y,
                cb.right - cb.width() * DRAWING_PADDING_X, cb.bottom - cb.height() * DRAWING_PADDING_Y);
    }
}
