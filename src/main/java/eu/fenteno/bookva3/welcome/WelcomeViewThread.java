/*
 * Animates the welcome screen on a background drawing thread: two static strings are drawn in full
 * while a third is written out progressively, with an SVG hand drawn at the current writing point.
 * A ValueAnimator started on the handler's thread supplies the 0 to 1 progress that doRun reads
 * each frame, and its listener records when it ends or is cancelled. The run loop polls every 20
 * ms, draws frames while the animation runs plus one final frame, and calls the click listener
 * after a position change or two seconds after the animation ends. Texts and duration must be set
 * before run starts, because init and startAnimators read them there.
 */
package eu.fenteno.bookva3.welcome;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.SurfaceHolder;

import eu.fenteno.bookva3.R;
import eu.fenteno.bookva3.components.BaseGameThread;
import eu.fenteno.mogulib2.svg.SvgCanvasListener;
import eu.fenteno.mogulib2.svg.SvgUtil;
import eu.fenteno.mogulib2.ui.bkg.DrawPaintBackground;
import eu.fenteno.mogulib2.ui.bkg.SchoolNotebookBackground;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;
import eu.fenteno.mogulib2.ui.text.DrawText;
import eu.fenteno.mogulib2.ui.text.DrawTextContext;
import eu.fenteno.mw.shapes.PointF;

public class WelcomeViewThread extends BaseGameThread {

    private static final String TAG = "WelcomeViewThread";

    /**
     * TextAnimation while the animator runs, TextAnimationEnd once it ends or is cancelled, Finite
     * after the frame for that end has been drawn.
     */
    private enum Status {
        TextAnimation, TextAnimationEnd, Finite;
    }

    /**
     * Milliseconds to wait after the animation ends before the click listener is called without
     * any input.
     */
    private static final int WAIT_AFTER_ANIMATION_END = 2 * 1000;

    private DrawPaintBackground drawPaintBackground = new SchoolNotebookBackground();
    private Status status;
    private DrawText staticTextWrite;
    private DrawText drawTextWrite;
    private Paint bottomTextPaint;
    private Paint staticTextPaint;
    /**
     * Wall-clock time of animation end or cancel; -1 means not ended yet, which keeps the timeout
     * branch in run switched off.
     */
    private long animationEnded = -1;
    private float strokeWidth = 1.5f;
    /**
     * Static text stroke is 70% of the default: 1.5 * .7 = 1.05 before density scaling.
     */
    private float staticStrokeWidth = strokeWidth * .7f;
    private ValueAnimator textAnimator;
    private long animationDuration = 8 * 1000;
    private OnClickListener onClickListener;
    /**
     * When true, the game intro sound plays as the animator starts.
     */
    private boolean playDoodle = false;
    private String[] staticText;
    private String[] dynamicText;

    public WelcomeViewThread(SurfaceHolder surfaceHolder, Context context,
            Handler handler, BaseSurfaceView parentView) {
        super(surfaceHolder, context, handler, parentView);
        // Starts false so the exit branch of the run loop waits for a real position change or the
        // post-animation timeout.
        currentPositionChanged = false;

        Resources r = parentView.getResources();
        staticText = new String[] {
            r.getString(R.string.welcome1),
            r.getString(R.string.welcome2),
        };

        dynamicText = new String[] {
            r.getString(R.string.welcome3),
        };
    }

    @Override
    protected void initPaints() {
        bottomTextPaint = new Paint();
        bottomTextPaint.setAntiAlias(true);
        bottomTextPaint.setARGB(255, 0, 15, 85);
        bottomTextPaint.setStyle(Paint.Style.STROKE);
        bottomTextPaint.setStrokeCap(Paint.Cap.ROUND);

        staticTextPaint = new Paint(bottomTextPaint);
        staticTextPaint.setARGB(255, 9, 29, 122);
        resetStrokeWidth();
    }

    private void resetStrokeWidth() {
        // Widths are divided by display density: at density 2 the bottom text gets 1.5 / 2 = 0.75
        // and the static text 1.05 / 2 = 0.525. Both paints must already exist.
        bottomTextPaint.setStrokeWidth(strokeWidth / parentView.getResources().getDisplayMetrics().density);
        staticTextPaint.setStrokeWidth(staticStrokeWidth / parentView.getResources().getDisplayMetrics().density);
    }

    @Override
    public final void run() {
        try {
            // init builds the DrawText objects from the current text arrays, so setStaticText and
            // setDynamicText only take effect when called before run.
            init();

            startAnimators();

            while (running) {
                // Leaves the screen on a position change, or once more than 2000 ms have passed
                // since animationEnded; the animationEnded > 0 check keeps the timeout off until
                // the animator has ended or been cancelled. onClickListener must be set by then.
                if (currentPositionChanged || (animationEnded > 0 && System.currentTimeMillis() - animationEnded > WAIT_AFTER_ANIMATION_END)) {
                    onSoftStop();
                    onClickListener.onClick();
                } else if (isAnyAnimatorRunning(textAnimator) || status == Status.TextAnimationEnd) {
                    doRun();
                }

                if (softStopTime > 0 && System.currentTimeMillis() > softStopTime) {
                    onSoftStop();
                }

                // About 50 passes per second; an interrupt during the sleep leaves the loop
                // through the catch.
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Cleared even after an interrupt or exception, before release runs.
            running = false;
            release();
        }
    }

    private void startAnimators() {
        // Progress goes from 0 to 1 over animationDuration after a 500 ms delay; doRun hands the
        // animated value to DrawText as the fraction written.
        textAnimator = ValueAnimator.ofFloat(0, 1f);
        textAnimator.setStartDelay(500);
        textAnimator.setDuration(animationDuration);

        // Started through the handler because ValueAnimator.start needs a Looper thread and this
        // thread's loop runs none; status becomes TextAnimation only once start has run there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                textAnimator.start();
                status = Status.TextAnimation;
            }
        });

        textAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (playDoodle) {
                    bookvaMediaPlayer.playGameIntro();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel both record the time and status, so the two-second wait and the
                // last frame follow either way.
                animationEnded = System.currentTimeMillis();
                status = Status.TextAnimationEnd;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animationEnded = System.currentTimeMillis();
                status = Status.TextAnimationEnd;
            }
        });
    }

    @Override
    protected void init() {
        super.init();

        final Resources r = parentView.getResources();
        drawPaintBackground.initPaints(r);

        DrawTextContext drawTextContext = new DrawTextContext(bottomTextPaint);
        drawTextWrite = new DrawText(drawTextContext, dynamicText);

        DrawTextContext drawTextContext2 = new DrawTextContext(staticTextPaint);
        drawTextContext2.setSignPaddingX(.25f);
        drawTextContext2.setSignPaddingY(.25f);

        staticTextWrite = new DrawText(drawTextContext2, staticText);
    }

    /**
     * Draws one frame: white fill, notebook background, static text in full in the upper box,
     * dynamic text up to the animated fraction in the lower box, and the hand at the pen position
     * while animating.
     */
    protected void doRun() throws InterruptedException {
        Canvas c = null;
        try {
            c = surfaceHolder.lockCanvas(null);
            if (c == null) {
                // No surface available, so the frame is skipped; finally still clears the redraw
                // flags.
                return;
            }

            synchronized (surfaceHolder) {
                c.drawARGB(255, 255, 255, 255);

                drawPaintBackground.drawBackground(c, new RectF(0, 0, c.getWidth(), c.getHeight()));

                // Static text box spans 25–75% of the width and 15–30% of the height; on a
                // 1000×2000 canvas that is (250, 300)–(750, 600).
                RectF signArea = new RectF(c.getWidth() * .25f, c.getHeight() * .15f, c.getWidth() * .75f, c.getHeight() * .3f);
                staticTextWrite.drawText(c, signArea);

                // Dynamic text box is 10–90% wide and 40–85% high, so (100, 800)–(900, 1700) on
                // the same canvas.
                signArea = new RectF(c.getWidth() * .1f, c.getHeight() * .4f, c.getWidth() * .9f, c.getHeight() * .85f);
                PointF currentPlace = drawTextWrite.drawText(c, signArea, (Float) textAnimator.getAnimatedValue());
                if (currentPlace != null && status == Status.TextAnimation) {
                    float width = signArea.width() / drawTextWrite.getTextLine(0).size() * .95f;
                    float offset = width / 100 * 5f;
                    PointF handCorner = new PointF(currentPlace.x - offset, currentPlace.y - offset);
                    RectF area = new RectF(handCorner.x, handCorner.y, handCorner.x + width, handCorner.y + width);
                    SvgCanvasListener cl = new SvgCanvasListener(c, area);
                    SvgUtil.drawSvg(context.getAssets(), cl, "images/hand2.svg");
                }

                // Moving to Finite here stops the run loop from drawing after this final frame.
                if (status == Status.TextAnimationEnd) {
                    status = Status.Finite;
                }
            }

        } finally {
            // Only a canvas that was actually locked is posted.
            if (c != null) {
                surfaceHolder.unlockCanvasAndPost(c);
            }
            currentPositionChanged = redrawRequired = false;
        }
    }

    /**
     * Must be set before run reaches its exit branch, which calls onClick without a null check.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setStaticText(String[] staticText) {
        this.staticText = staticText;
    }

    public void setDynamicText(String[] dynamicText) {
        this.dynamicText = dynamicText;
    }

    /**
     * Read only in startAnimators, so it must be set before the thread runs.
     */
    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * Applies at once through resetStrokeWidth, so initPaints must already have created the
     * paints.
     */
    public void setStrokeWidth(float strokeWidth, float staticStrokeWidth) {
        this.strokeWidth = strokeWidth;
        this.staticStrokeWidth = staticStrokeWidth;

        resetStrokeWidth();
    }

    public void setPlayDoodle(boolean playDoodle) {
        this.playDoodle = playDoodle;
    }
}
