/*
 * Render thread for the sign-selection board. run() builds the play button bar, then every 20 ms
 * redraws the screen, but only when currentPositionChanged has been set. On the first frame after
 * the signs or rules change, doRun lays the board out in the lower four fifths of the canvas
 * through RandomPathCalculator and puts the button bar in the top fifth. setCurrentPosition
 * hit-tests each touch against the cached SignPathInfo, reports presses on a sign to the listener
 * and passes other presses to the button bar. setSigns and setProps must be called before the
 * first frame, since drawing reads both.
 */
package eu.fenteno.bookva3.signselection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import eu.fenteno.boogameslib.BaseSignViewThread;
import eu.fenteno.bookva3.components.SignButtonPainter;
import eu.fenteno.bookva3.drawview.util.prop.BookvaProperties;
import eu.fenteno.bookva3.util.SignSelectionEnabledRule;
import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mogulib2.ui.buttonbar.ButtonBar;
import eu.fenteno.mogulib2.ui.buttonbar.ButtonBarButton;
import eu.fenteno.mogulib2.ui.buttonbar.ButtonClickListener;
import eu.fenteno.mogulib2.ui.buttonbar.ButtonPainter;
import eu.fenteno.mogulib2.ui.buttonbar.RectButtonPainter;
import eu.fenteno.mogulib2.ui.buttonbar.SimpleButtonBar;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.Sign;

import java.util.Random;

public class SignSelectionThread extends BaseSignViewThread {

    protected Paint openPathThreadPaint;
    protected Paint backgroundPaint;
    protected Paint pathThreadPaint;

    protected Paint[] notePaints;

    protected Paint signPaint;
    protected Paint outerSignPaint;
    protected Paint pressedSignPaint;
    protected Paint outerDisabledSignPaint;
    protected Paint outerClosedSignPaint;

    protected Paint outerPathThreadPaint;

    /**
     * Last touch point received; also the point handed to the button bar on a press outside every
     * sign.
     */
    protected PointF currentPosition;

    protected int currentAction = -1;
    /**
     * Starts true so the first loop pass draws; it is the only trigger for a redraw.
     */
    protected boolean currentPositionChanged = true;
    private static final String TAG = SignSelectionThread.class.getName();

    private PathCalculator pathCalculator = new RandomPathCalculator();
    private int selectedSignCharCode = -1;
    private OnSignSelectionListener listener;
    private Sign[] signs;
    /**
     * Cached layout; null means doRun recomputes it from signs and rules on its next frame.
     */
    private SignPathInfo signPathInfo;
    /**
     * Index of the last touched sign, highlighted while drawing; -1 before any touch.
     */
    private int pressedIndex = -1;

    private Random random = new Random();

    private SignSelectionEnabled signSelectionEnabled;

    private ButtonBar playButtonBar;
    private BookvaProperties props;

    public SignSelectionThread(SurfaceHolder surfaceHolder, Context context, Handler handler, BaseSurfaceView parentView) {
        super(surfaceHolder, context, handler, parentView);
    }

    @Override
    protected void initPaints() {
        signPaint = new Paint();
        signPaint.setAntiAlias(true);
        signPaint.setARGB(200, 255, 255, 255);
        signPaint.setStrokeWidth(0.32f / parentView.getResources().getDisplayMetrics().density);
        signPaint.setStyle(Paint.Style.STROKE);
        signPaint.setStrokeCap(Paint.Cap.ROUND);
        notePaints = SignButtonPainter.initNotePaints(0.35f / parentView.getResources().getDisplayMetrics().density);

        // The outer paints below copy the sign paint at double width. Each sign is drawn with its
        // outer paint first and the note paint over it, so the wider stroke shows as a colored
        // outline.
        outerSignPaint = new Paint(signPaint);
        outerSignPaint.setARGB(255, 230, 122, 0);
        outerSignPaint.setStrokeWidth(signPaint.getStrokeWidth() * 2);

        pressedSignPaint = new Paint();
        pressedSignPaint.setAntiAlias(true);
        pressedSignPaint.setARGB(150, 200, 200, 200);
        pressedSignPaint.setStyle(Paint.Style.FILL);

        outerDisabledSignPaint = new Paint(outerSignPaint);
        outerDisabledSignPaint.setARGB(200, 153, 153, 153);

        outerClosedSignPaint = new Paint(outerSignPaint);
        outerClosedSignPaint.setARGB(200, 137, 178, 244);

        backgroundPaint = createBackgroundPaint();

        pathThreadPaint = new Paint();
        pathThreadPaint.setARGB(255, 202, 220, 249);
        pathThreadPaint.setAntiAlias(true);
        pathThreadPaint.setStyle(Paint.Style.STROKE);
        pathThreadPaint.setStrokeCap(Paint.Cap.ROUND);
        pathThreadPaint.setStrokeWidth(18 / parentView.getResources().getDisplayMetrics().density);

        // Drawn first at double width under pathThreadPaint, so the thread gets a darker border.
        outerPathThreadPaint = new Paint(pathThreadPaint);
        outerPathThreadPaint.setStrokeWidth(pathThreadPaint.getStrokeWidth() * 2);
        outerPathThreadPaint.setARGB(255, 142, 160, 226);

        // Same width as the thread, drawn over the part leading up to the last opened sign to mark
        // it white.
        openPathThreadPaint = new Paint(pathThreadPaint);
        openPathThreadPaint.setARGB(255, 255, 255, 255);
    }

    @Override
    public void setCurrentPosition(PointF pointF, int currentAction) {
        // Every call, moves included, flags a redraw so the pressed highlight follows the finger.
        currentPositionChanged = true;
        currentPosition = pointF;
        this.currentAction = currentAction;

        // Before the first layout there is nothing to hit-test, but the point is still stored for
        // the next frame.
        if(signPathInfo == null || signs == null) {
            return;
        }
        int idx = signPathInfo.findSelectedArea(pointF);
        Log.d(TAG, "Find selected area for " + pointF + ", idx: " + idx + ", action: " + currentAction);
        // The bound check keeps cells without a sign from indexing past the array.
        if(idx >= 0 && idx < signs.length) {
            // Only the initial press selects; later moves and lifts only move the highlight.
            if(currentAction == MotionEvent.ACTION_DOWN && listener != null) {
                listener.onSelect(signs[idx]);
            }
            // pressedIndex keeps its last value when the finger leaves every sign.
            pressedIndex = idx;
        } else {
            // Presses outside every sign go to the button bar, which exists only after init() has
            // run on this thread.
            if(currentAction == MotionEvent.ACTION_DOWN) {
                playButtonBar.onTouch(currentPosition);
            }
        }
    }

    @Override
    public final void run() {
        try {
            init();
            while(running) {
                if(currentPositionChanged) {
                    doRun();
                }
                if(softStopTime > 0 && System.currentTimeMillis() > softStopTime) {
                    onSoftStop();
                }
                Thread.sleep(20);
            }
        }catch (InterruptedException e){
            e.printStackTrace();
        }finally {
            running = false;
            release();
        }
    }

    @Override
    protected void release() {
    }

    protected void doRun() throws InterruptedException {
        Canvas c = null;
        // Cleared before the frame, even when no canvas is available, so a redraw waits for the
        // next change; a change flagged by another thread while this frame draws is kept.
        currentPositionChanged = false;
        try {
            c = surfaceHolder.lockCanvas(null);

            if (c == null) {
                return;
            }

            // Read once into a local, so a reset to null from another thread during this frame
            // cannot reach the lines below.
            SignPathInfo mySignPathInfo = signPathInfo;
            if(mySignPathInfo == null) {
                // The board takes the lower four fifths. On a 1000 x 1500 canvas the signs go in
                // (0, 300)-(1000, 1500) and the button bar in the top 300 pixels.
                Rect bounds = new Rect(0, c.getHeight()/5, c.getWidth(), c.getHeight());
                mySignPathInfo = pathCalculator.calculatePath(signs, c, bounds, signSelectionEnabled);
                signPathInfo = mySignPathInfo;
                Log.d(TAG, "Calculated path info: " + signPathInfo.toString());
                playButtonBar.setBarBounds(new RectF(0, 0, c.getWidth(), c.getHeight()/5));
            }

            synchronized (surfaceHolder) {
                // The order here sets the layering: background, button bar, bordered thread,
                // opened part, then each sign over its highlight.
                drawBackground(c, backgroundPaint);
                playButtonBar.onDraw(c, context.getAssets());

                c.drawPath(mySignPathInfo.getSignThreadPath(), outerPathThreadPaint);
                c.drawPath(mySignPathInfo.getSignThreadPath(), pathThreadPaint);

                if(mySignPathInfo.getOpenThreadPath() != null) {
                    c.drawPath(mySignPathInfo.getOpenThreadPath(), openPathThreadPaint);
                }

                for(int i=0; i<signs.length; i++) {
                    // shrink keeps 60% of the cell's width and height around its center. A 100 x
                    // 100 cell becomes 60 x 60, and the highlight fills exactly that.
                    RectF area = shrink(mySignPathInfo.getArea(i), 0.6f);
                    if(i == pressedIndex) {
                        c.drawRect(area, pressedSignPaint);
                    }
                    // setMatrix replaces the canvas matrix for this sign, and save/restore returns
                    // the canvas to its prior state for the next one.
                    Matrix m = SignDrawUtils.getSignTransformationMatrix(area, 0.1f);
                    c.save();
                    c.setMatrix(m);
                    Sign sign = signs[i];
                    SignSelectionEnabledRule.SignUse useSign = getUse(sign);
                    Paint outerPaint;
                    // Closed and disabled signs get their own outline colors; OPEN and any other
                    // use take the standard outline.
                    switch (useSign) {
                        case DISABLED: outerPaint = outerDisabledSignPaint; break;
                        case CLOSED: outerPaint = outerClosedSignPaint; break;
                        default: outerPaint = outerSignPaint;
                    }
                    SignDrawUtils.drawShapes(sign.getShapeList(), c, outerPaint);
                    // The note paint is chosen from the sign's level progress in props, so props
                    // must be set before drawing.
                    SignDrawUtils.drawShapes(sign.getShapeList(), c, SignButtonPainter.getNotePaint(notePaints, props.getLevelProgress(signs[i].getCharCode())));
                    c.restore();
                }
            }
        } finally {
            // Only a canvas that was actually locked is posted; the early return for a null canvas
            // also passes through here.
            if (c != null) {
                surfaceHolder.unlockCanvasAndPost(c);
            }
        }
    }

    private SignSelectionEnabledRule.SignUse getUse(Sign sign) {
        // Without rules, every sign is drawn as OPEN.
        return signSelectionEnabled == null ? SignSelectionEnabledRule.SignUse.OPEN : signSelectionEnabled.getUse(sign);
    }

    public void setSelectedSignCharCode(int selectedSignCharCode) {
        this.selectedSignCharCode = selectedSignCharCode;
    }

    public void setListener(OnSignSelectionListener listener) {
        this.listener = listener;
    }

    public void setSigns(Sign[] signs) {
        // Arrays compare by identity here. Passing the same array instance keeps the layout, while
        // a new array, even with equal contents, forces a recalculation on the next frame. signs
        // must not be null, and no redraw is flagged here.
        boolean newSigns = true;
        if(this.signs != null) {
            newSigns = !signs.equals(this.signs);
        }
        this.signs = signs;
        Log.d(TAG, "setSigns, total: " + signs.length);
        if(newSigns) {
            signPathInfo = null;
        }
    }

    public Sign[] getSigns() {
        return signs;
    }

    /**
     * percent is the fraction kept, not removed: dw is half of percent times the width.
     */
    protected RectF shrink(RectF area, float percent) {
        float dw = area.width() * percent / 2;
        float dh = area.height() * percent / 2;
        return new RectF(area.centerX() - dw, area.centerY() - dh,
                area.centerX() + dw, area.centerY() + dh);
    }

    public void setSignSelectionEnabled(SignSelectionEnabled signSelectionEnabled) {
        this.signSelectionEnabled = signSelectionEnabled;
        // Dropping the layout and flagging a redraw makes the next frame recompute the path with
        // the new rules.
        signPathInfo = null;
        currentPositionChanged = true;
    }

    private void init() {
        // Runs on this thread at the start of run(), so the bar and its single play button exist
        // only from then on.
        playButtonBar = new SimpleButtonBar(ButtonBar.Layout.SOUTH, new RectButtonPainter(parentView.getResources()));
        playButtonBar.setRelativeLayout(ButtonBar.RelativeLayout.MIDDLE);
        ButtonBarButton button_play = new ButtonBarButton("button_play_white");
        button_play.setButtonSize(ButtonBarButton.ButtonSize.BIG);
        button_play.setListener(new ButtonClickListener() {
            @Override
            public void onClick() {
                // With rules, the play button offers their next sign; without them, a random one
                // from signs. Either way, listener must be set.
                if(signSelectionEnabled != null) {
                    listener.onSelect(signSelectionEnabled.getNextSign(null));
                } else {
                    listener.onSelect(signs[random.nextInt(signs.length)]);
                }
            }
        });
        playButtonBar.addButton(button_play);
        playButtonBar.setBorderInPercent(10f);
        ButtonPainter buttonPainter = playButtonBar.getButtonPainter();
        buttonPainter.setBkgGradFromColor(0xFF2352E4);
        buttonPainter.setBkgGradToColor(0xFF2352E4);
        buttonPainter.setFaceColor(0xFFFFFFFF);
        buttonPainter.setBorderColor(0xFFFFFFFF);
        buttonPainter.setBorderStrokeWidth(10);
    }

    public void setProps(BookvaProperties props) {
        this.props = props;
    }

    public void setCurrentPositionChanged(boolean currentPositionChanged) {
        // Lets callers force a redraw after changes this class does not flag itself, such as
        // setSigns or setProps.
        this.currentPositionChanged = currentPositionChanged;
    }
}
