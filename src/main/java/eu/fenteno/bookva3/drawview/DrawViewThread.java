/*
 * Runs the drawing exercise's render loop on its own thread. Touch samples from setCurrentPosition
 * are queued, and each frame drains them, drops those that hit a button bar, and passes the rest
 * to the current DrawState. As the DrawViewContext, it lets state objects read and change shared
 * data (strokes, the shape being edited, hint, corrected sign, raw-shape map) and request
 * transitions through the onChange overloads. setCharCodeToDraw and setLevelProgress must be
 * called before the thread starts, because init reads the first main sign and the level
 * statistics. Frame drawing and state replacement both lock on the surface holder, so a state is
 * never swapped halfway through a frame.
 */
package eu.fenteno.bookva3.drawview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import eu.fenteno.boogameslib.BaseSignViewThread;
import eu.fenteno.boogameslib.OnNextStepInProgram;
import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.bookva3.components.SignButton;
import eu.fenteno.bookva3.components.SignButtonBar;
import eu.fenteno.bookva3.drawview.states.AbstractDrawState;
import eu.fenteno.bookva3.drawview.states.DrawState;
import eu.fenteno.bookva3.drawview.states.DrawStateFactory;
import eu.fenteno.bookva3.drawview.states.DrawViewContext;
import eu.fenteno.bookva3.drawview.states.StateChanger;
import eu.fenteno.bookva3.drawview.util.PointEvent;
import eu.fenteno.bookva3.signselection.OnSignSelectionListener;
import eu.fenteno.bookva3.util.Features;
import eu.fenteno.bookva3.util.popuphint.PopupHintDrawer;
import eu.fenteno.bookva3.util.popuphint.PopupHintHelper;
import eu.fenteno.mogulib2.ui.bkg.DrawPaintBackground;
import eu.fenteno.mogulib2.ui.bkg.SchoolNotebookBackground;
import eu.fenteno.mogulib2.ui.buttonbar.ButtonBar;
import eu.fenteno.mogulib2.ui.buttonbar.ButtonBarButton;
import eu.fenteno.mogulib2.ui.buttonbar.ButtonClickListener;
import eu.fenteno.mogulib2.ui.buttonbar.RoundButtonBar;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.analyze.detail.CompletedSign;
import eu.fenteno.mw.analyze.detail.DrawingHint;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.SvgWriter;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background thread that owns the surface canvas, the button bars and the active DrawState, and
 * serves as the context those states work against.
 */
public class
        DrawViewThread
        extends BaseSignViewThread
        implements DrawViewContext {

    private final static String TAG = "DrawViewThread";
    private static final boolean SAVE_IMAGE_FILES = false;

    /**
     * The user's strokes, held as a Sign named "drawing". eraseShapes empties it, and
     * drawCurrentShapes and logDrawing read it.
     */
    private Sign shapeList;
    private List<Sign> signsToDraw;  //main signs
    private List<Sign> signsToDrawSimple; //simple signs
    /**
     * Holds the simple signs followed by the main signs, or is the very same list as signsToDraw
     * when the category has no simple signs.
     */
    private List<Sign> allSignsToDraw; //all signs

    private Paint linePaint;
    private Paint solutionAfterCorrectionPaint;

    /**
     * Capacity of 20 set in the constructor. setCurrentPosition fills it and doRun drains it,
     * possibly on different threads, hence the blocking queue type.
     */
    private ArrayBlockingQueue<PointEvent> drawPositions;

    private LevelProgress levelProgress;

    private OnSignSelectionListener signSelectionListener;
    private OnNextStepInProgram onNextStepInProgram;

    private eu.fenteno.boogameslib.util.modules.Module module;


    private PopupHintDrawer popupHintDrawer;
    private PopupHintHelper popupHintHelper;
    private PopupHintHelper.PopupHelp currentPopupHelper;

    /**
     * Detected shape
     */
    private Multiline currentShape;
    /**
     * Tip about the shape
     */
    private DrawingHint drawingHint = null;

    /**
     * The corrected sign
     */
    private Sign correctedSign;

    /**
     * One-shot transition that onChange(StateChanger) stores. The next ACTION_DOWN applies it and
     * clears it.
     */
    private StateChanger stateChanger;

    private DrawStateFactory stateFactory;
    private DrawState state;

    private ButtonBar actionButtonBar;

    private DrawPaintBackground drawPaintBackground = new SchoolNotebookBackground();

    private SignButtonBar statusButtonBar;

    /**
     * Mapping between approximated and raw shapes.
     */
    private Map<ComparableShape, ComparableShape> approxim2RawShapes = new HashMap<>();

    private DateFormat IMAGE_FOLDER_NAME_DF = new SimpleDateFormat("yyyMMdd-HHmmss", Locale.US);
    private String savedImageFolderName;
    private AtomicInteger savedImagesCounter = new AtomicInteger(1);

    /**
     * When false, doRun never asks popupHintHelper for a popup, so no hint bubble is drawn.
     */
    private boolean showPopupHints;

    public
    DrawViewThread(
            SurfaceHolder surfaceHolder,
            Context context,
            Handler handler,
            DrawView parentView) {
        super(surfaceHolder, context, handler, parentView);
        shapeList = new Sign("drawing");
        drawPositions = new ArrayBlockingQueue<PointEvent>(20);
    }


    @Override
    protected void initPaints() {

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setARGB(255, 0, 0, 200);
        // Width scales inversely with display density: at density 2.0 the paint gets half of
        // DEFAULT_STROKE_WIDTH.
        linePaint.setStrokeWidth(AbstractDrawState.DEFAULT_STROKE_WIDTH / parentView.getResources().getDisplayMetrics().density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        // Copies linePaint so antialiasing and stroke style carry over; only colour and width are
        // changed after.
        solutionAfterCorrectionPaint = new Paint(linePaint);
        solutionAfterCorrectionPaint.setARGB(255, 100, 100, 100);
        // Thin grey stroke for the learner's drawing once a correction or note is shown, e.g.
        // 0.075 / 2.0 = 0.0375 at density 2.0.
        solutionAfterCorrectionPaint.setStrokeWidth(0.075f / getParentView().getResources().getDisplayMetrics().density);
        solutionAfterCorrectionPaint.setStrokeCap(Paint.Cap.ROUND);

        popupHintDrawer = new PopupHintDrawer();
        popupHintHelper = new PopupHintHelper();
        popupHintDrawer.initPaints(parentView);
    }


    /**
     * Runs on the loop thread at the start of run. levelProgress and signsToDraw must already be
     * set, or this throws.
     */
    private void
    init() {
        this.stateFactory = new DrawStateFactory(this);
        // Simple mode is the default. Full mode is used when the feature is off, or after more
        // than 5 tries averaging over 60% success, and even then only on a coin flip. Example: 6
        // tries at 70% gives about a one-in-two chance of SHOW_EXERCISE; 5 tries at 90% always
        // stays simple.
        DrawState.State nextState = DrawState.State.SHOW_EXERCISE_SIMPLE;
        if(!Features.i().SIMPLE_DRAWING_MODE
                || (levelProgress.getTotalTries() > 5
                && levelProgress.getAvgSuccessPercent() > 60
                && Math.random() > 0.5)) {
            nextState = DrawState.State.SHOW_EXERCISE;
        }
        // Sets state before the bars exist. This is safe because the loop only starts reading
        // state after init returns.
        onChange(nextState);

        this.actionButtonBar = new RoundButtonBar(
                ButtonBar.Layout.SOUTH,
                parentView.getResources());
        actionButtonBar.getButtonPainter().setBackgroundColor(0xCC00AA00);
        actionButtonBar.setRelativeLayout(ButtonBar.RelativeLayout.RIGHTBOTTOM);

        ButtonBarButton button_reload = new ButtonBarButton("button_reload_white");
        button_reload.setButtonSize(ButtonBarButton.ButtonSize.LITTLE);
        button_reload.setListener(new ButtonClickListener() {
            @Override
            public void onClick() {
                // Reload clears every stroke and hint, then restarts in full exercise mode, never
                // in simple mode.
                eraseShapes();
                onChange(DrawState.State.SHOW_EXERCISE);
            }
        });
        actionButtonBar.addButton(button_reload);

        ButtonBarButton button_ok = new ButtonBarButton("button_ok_white");
        button_ok.setListener(new ButtonClickListener() {
            @Override
            public void onClick() {
                // The SVG log is written before the state change, so it captures the strokes and
                // suggestions as they were when the user confirmed.
                logDrawing();
                onChange(DrawState.State.SOLUTION_DISPLAYED);
            }
        });
        // Added second, so it sits at index 1 of the bar's single-button areas, which showPopup
        // relies on for DONE_BUTTON.
        actionButtonBar.addButton(button_ok);

        statusButtonBar = new SignButtonBar(
                ButtonBar.Layout.NORTH,
                parentView.getResources());
        statusButtonBar.setRelativeLayout(ButtonBar.RelativeLayout.LEFTTOP);
        // The status bar shows one button for the first main sign; an empty signsToDraw makes this
        // throw.
        addSignButton(signsToDraw.get(0));
        statusButtonBar.setLevelProgress(levelProgress);

        drawPaintBackground.initPaints(parentView.getResources());

    }

    /**
     * Clicking the button reports the given sign to signSelectionListener; with no listener set,
     * the click does nothing.
     */
    private void
    addSignButton(final Sign mainSign) {
        SignButton button_level_sel = new SignButton(mainSign);
        button_level_sel.setButtonSize(ButtonBarButton.ButtonSize.BIG);
        button_level_sel.setListener(new ButtonClickListener() {
            @Override
            public void onClick() {
                if ( signSelectionListener != null ) {
                    signSelectionListener.onSelect(mainSign);
                }
            }
        });
        statusButtonBar.addButton(button_level_sel);
    }

    @Override
    public void eraseShapes() {
        Log.d(TAG, "Erasing all shapes: " + shapeList);
        // The running state is cancelled before its data is cleared, so it cannot keep working on
        // shapes that are about to vanish.
        state.cancel();
        shapeList.removeAllShapes();
        drawingHint = null;
        correctedSign = null;
        currentShape = null;
        redrawRequired = true;
    }


    /**
     * Wakes every 20 ms but only renders when a redraw was requested, touch points are waiting, or
     * the state reports it is still running. An interrupt ends the loop, and the finally block
     * always marks the thread stopped and releases resources.
     */
    @Override
    public final void
    run() {
        try {
            init();

            redrawRequired = true;

            while (running) {
                if (redrawRequired || !drawPositions.isEmpty() || state.isRunning() ) {
                    doRun();
                }

                // A positive softStopTime is a scheduled stop; once the wall clock passes it,
                // onSoftStop is called on every following iteration.
                if (softStopTime > 0 && System.currentTimeMillis() > softStopTime) {
                    onSoftStop();

                }


                Thread.sleep(20);

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            running = false;
            release();
        }
    }

    @Override
    protected void
    release() {
        super.release();
    }

    /**
     * Draws one frame. It clears the canvas to white, draws the background and button bars in
     * pixel coordinates, feeds queued touch points to the state, draws the strokes, lets the state
     * draw its own layer, and finally draws any popup hint. The canvas is posted back even if a
     * step throws.
     */
    protected void
    doRun() throws InterruptedException {

        Canvas c = null;
        try {
            // lockCanvas gives null while the surface is not available; the frame is skipped and
            // queued points stay for a later pass.
            c = surfaceHolder.lockCanvas(null);
            if (c == null) {
                return;
            }

            prepareCanvas(c, 0.1f, 0.3f);

            // Same lock as onChange, so the state cannot be replaced between processing points and
            // drawing.
            synchronized (surfaceHolder) {
                c.drawARGB(255, 255, 255, 255);

                c.save();
                // Resetting the matrix puts background and bars in screen pixels, the same
                // coordinates as the touch points. restore brings back the transform prepareCanvas
                // set up for the strokes.
                c.setMatrix(null);

                drawPaintBackground.drawBackground(c, new RectF(0, 0, c.getWidth(), c.getHeight()));

                ButtonBar.CompositeButtonArea actionBarBounds = null;
                // The action bar appears only while drawing; in every other state its bounds stay
                // null and no touch is filtered by it.
                if (state.getState() == DrawState.State.DRAWING) {
                    actionBarBounds = actionButtonBar.onDraw(c, context.getAssets());
                }

                ButtonBar.CompositeButtonArea statusBarBounds = statusButtonBar.onDraw(c, context.getAssets() );

                c.restore();

                while( !drawPositions.isEmpty() ) {

                    // isEmpty was just checked, so this normally returns at once. It gives null
                    // after 500 ms only if the queue was drained in between, and then the rest of
                    // the frame is skipped.
                    PointEvent drawPosition = drawPositions.poll(500, TimeUnit.MILLISECONDS);
                    Log.d(TAG, "Draw position acquired: " + drawPosition);
                    if ( drawPosition == null ) {
                        Log.w(TAG, "Timeout while waiting for the poll");
                        return;
                    }

                    //check if the touch was not done on another button
                    if ( ( actionBarBounds != null
                            && actionBarBounds.contains( drawPosition.getPoint().x,
                            drawPosition.getPoint().y) )
                            || statusBarBounds.contains( drawPosition.getPoint().x,
                            drawPosition.getPoint().y)
                    ) {
                        //this input was intended for buttons
                        continue;
                    }

                    Log.d(TAG, "Processing PointEvent: " + drawPosition);
                    state.processDrawPosition(c, drawPosition);
                }
                // Strokes are drawn before state.process, so whatever the state paints (hints,
                // corrections) lies on top of them.
                drawCurrentShapes(c);
                state.process(c);
                // Popups are only looked up when enabled and are only drawn while drawing. The
                // identity matrix matches the bar bounds they are anchored to.
                if ( showPopupHints ) {
                    currentPopupHelper = popupHintHelper.getPopupHelpToShow();
                    if (currentPopupHelper != null) {
                        if (state.getState() == DrawState.State.DRAWING) {
                            c.save();
                            c.setMatrix(null);
                            showPopup(c, statusBarBounds, actionBarBounds);
                            c.restore();
                        }
                    }
                }
            }
        } finally {
            // do this in a finally so that if an exception is thrown
            // during the above, we don't leave the Surface in an
            // inconsistent state
            if (c != null) {
                surfaceHolder.unlockCanvasAndPost(c);
            }
        }

    }

    /**
     * Picks the rectangle a hint points at. SIGN_BUTTON uses the whole status bar. Other hints,
     * when the action bar has exactly two buttons, use index 1 (ok) for DONE_BUTTON and index 0
     * (reload) otherwise. Failing that, the whole action bar is used. If that is null, as outside
     * DRAWING, nothing is drawn.
     */
    private void
    showPopup(Canvas c, ButtonBar.CompositeButtonArea statusBarBounds, ButtonBar.CompositeButtonArea actionBarBounds) {
        if ( currentPopupHelper != null ) {
            RectF buttonArea;
            if (currentPopupHelper == PopupHintHelper.PopupHelp.SIGN_BUTTON) {
                buttonArea = statusBarBounds;
            } else {
                if (actionBarBounds != null
                        && actionBarBounds.getSingleButtonAreas() != null
                        && actionBarBounds.getSingleButtonAreas().length == 2) {
                    if (currentPopupHelper == PopupHintHelper.PopupHelp.DONE_BUTTON) {
                        buttonArea = actionBarBounds.getSingleButtonAreas()[1];
                    } else {
                        buttonArea = actionBarBounds.getSingleButtonAreas()[0];
                    }
                } else {
                    buttonArea = actionBarBounds;
                }
            }
            if (buttonArea != null) {
                popupHintDrawer.showPopupHelp(c, context, currentPopupHelper, buttonArea);
            }
        }
    }

    /**
     * Each stroke is drawn with the paint for the current state, substituting its raw shape when
     * one is mapped. While drawing, the shape being edited is skipped, since the state draws it
     * itself.
     */
    @Override
    public void
    drawCurrentShapes(Canvas c) {
        try {
            for (ComparableShape compositeShape : shapeList.getShapeList()) {
                //Do not draw while editing
                if (currentShape != null && compositeShape.equals(currentShape)
                        && (state.getState() == DrawState.State.DRAWING || state.getState() == DrawState.State.DRAWING_SIMPLE)) {
                    continue;
                }

                Paint paint;
                switch (state.getState()) {
                    case CORRECTION_DISPLAYED:
                    case NOTE_DISPLAYED:
                        paint = solutionAfterCorrectionPaint;
                        break;
                    default:
                        paint = linePaint;
                }

                ComparableShape rawShape = approxim2RawShapes.get(compositeShape);
                if ( rawShape != null ) {
                    drawShape(c, rawShape, paint);
                } else {
                    drawShape(c, compositeShape, paint);
                }
            }

        } catch (ConcurrentModificationException e) {
            Log.d(TAG, e.toString());
        }


    }

    @Override
    public void
    setSurfaceSize(int width, int height) {

    }

    @Override
    public void
    addMotionEvent(MotionEvent event) {
        super.addMotionEvent(event);
    }

    /**
     * Handles one touch sample. It dismisses or tracks popup hints, forwards press and release to
     * both bars and the state, applies a pending stateChanger, and queues the point only in the
     * two drawing states.
     */
    @Override
    public void
    setCurrentPosition(PointF currentPosition, int currentAction) {
        Log.d(TAG, "setCurrentPosition: " + currentPosition + ", " + currentAction);

        if ( this.state == null ) {
            Log.d(TAG, "State not set");

        } else {
            DrawState.State state = this.state.getState();

            // A touch while a popup is shown only dismisses it. Otherwise, touches during DRAWING
            // count as activity for deciding when to show hints.
            if ( currentPopupHelper  != null ) {
                popupHintHelper.dismiss( currentPopupHelper );
            } else if ( state == DrawState.State.DRAWING ) {
                popupHintHelper.trackEvent( PopupHintHelper.Event.ACTIVITY );
            }

            boolean addToDrawPositions =
                    (state == DrawState.State.DRAWING || state == DrawState.State.DRAWING_SIMPLE);

            if ( currentAction == MotionEvent.ACTION_DOWN) {
                actionButtonBar.onTouch(currentPosition);
                statusButtonBar.onTouch(currentPosition);
                this.state.onTouch();
                // The press that applies a deferred state change is consumed by it and is not
                // queued as a stroke point.
                if (stateChanger != null) {
                    stateChanger.changeState(this);
                    addToDrawPositions = false;
                    stateChanger = null;
                }
            } else if ( currentAction == MotionEvent.ACTION_UP || currentAction == MotionEvent.ACTION_CANCEL) {
                actionButtonBar.onRelease();
                statusButtonBar.onRelease();
            }

            if ( addToDrawPositions ) {
                PointEvent pointEvent = new PointEvent( new eu.fenteno.mw.shapes.PointF( currentPosition.x, currentPosition.y), currentAction);
                // offer does not block: when 20 points are already waiting, this sample is
                // dropped.
                drawPositions.offer(pointEvent);
                Log.d(TAG, "Adding point event as draw position, total: " + drawPositions.size());
            }
        }
    }

    /**
     * Clears only the pending touch points; strokes and state are kept.
     */
    public void
    reset() {
        drawPositions.clear();
    }

    /**
     * Loads the simple and main signs for the code from SignRepo. With no simple signs, all three
     * lists become one shared list. Once init has built the status bar, its button is replaced
     * with the new first main sign.
     */
    public void
    setCharCodeToDraw(int charCodeToDraw) {
        SignRepo repo = SignRepo.getInstance();
        this.signsToDrawSimple = repo.getSignsForCategory(charCodeToDraw, SignRepo.SignCategory.Simple, true);
        this.signsToDraw = repo.getSignsForCategory(charCodeToDraw, SignRepo.SignCategory.Main, true);
        if ( signsToDrawSimple.isEmpty()) {
            this.signsToDrawSimple = signsToDraw;
            this.allSignsToDraw = signsToDraw;
        } else {
            //compose list of all signs
            this.allSignsToDraw = new ArrayList<>( signsToDrawSimple );
            allSignsToDraw.addAll(signsToDraw);
        }
        if (statusButtonBar != null) {
            statusButtonBar.removeButtons();
            addSignButton(signsToDraw.get(0));
        }
        Log.d(TAG, "setCharToDraw: " + charCodeToDraw);
    }

    public void
    setSignSelectionListener(OnSignSelectionListener signSelectionListener) {
        this.signSelectionListener = signSelectionListener;
    }

    /**
     * Before init the status bar does not exist yet; init passes the stored progress to it then.
     */
    public void
    setLevelProgress(LevelProgress levelProgress) {
        this.levelProgress = levelProgress;
        if (this.statusButtonBar != null) {
            statusButtonBar.setLevelProgress(levelProgress);
        }
    }

    @Override
    public DrawingHint getDrawingHint() {
        return drawingHint;
    }

    @Override
    public void setDrawingHint(DrawingHint drawingHint) {
        this.drawingHint = drawingHint;
    }

    @Override
    public LevelProgress getLevelProgress() {
        return levelProgress;
    }

    @Override
    public Sign getShapeList() {
        return shapeList;
    }

    @Override
    public List<Sign> getSignsToDraw() {
        return signsToDraw;
    }

    @Override
    public List<Sign> getSignsToDrawSimple() {
        return signsToDrawSimple;
    }

    @Override
    public List<Sign> getAllSignsToDraw() {
        return allSignsToDraw;
    }

    @Override
    public void onChange(DrawState.State nextState) {
        Log.d(TAG, "onChange: " + nextState);
        // The new state replaces the old one without cancelling it; redrawRequired makes the next
        // loop pass paint the new state. Under the surface lock, as doRun draws, so no frame draws
        // the new state before its start.
        synchronized (surfaceHolder) {
            state = stateFactory.getDrawState(nextState);
            redrawRequired = true;
            state.start();
        }
    }

    /**
     * Leaving a note for drawing hands control to the program's next step when a callback is set.
     * For example, NOTE_DISPLAYED to DRAWING calls nextPlease instead of starting another attempt.
     * Every other pair simply switches to the recommended state.
     */
    @Override
    public void onChange(DrawState.State currentState, DrawState.State recommendedNextState) {
        if ( recommendedNextState == DrawState.State.DRAWING
                && currentState == DrawState.State.NOTE_DISPLAYED
                && onNextStepInProgram != null) {
            onNextStepInProgram.nextPlease();
        } else {
            onChange(recommendedNextState);
        }
    }

    /**
     * Does not switch now: the change is stored and applied by the next ACTION_DOWN in
     * setCurrentPosition.
     */
    @Override
    public void onChange(StateChanger stateChanger) {
        this.stateChanger = stateChanger;
    }

    @Override
    public void
    setCorrectedSign(Sign correctedSign) {
        this.correctedSign = correctedSign;
    }

    @Override
    public Sign
    getCorrectedSign() {
        return this.correctedSign;
    }

    @Override
    public DrawStateFactory getStateFactory() {
        return stateFactory;
    }

    @Override
    public Multiline
    getCurrentShape() {
        return currentShape;
    }

    @Override
    public void
    setCurrentShape(Multiline currentShape) {
        this.currentShape = currentShape;
    }


    /**
     * Insets the canvas by the padding fractions of its size, then maps both corners through
     * mapPoint into drawing coordinates. Example: with a 1000-pixel width and a 0.1 padding
     * fraction, the edges at 100 and 900 are mapped.
     */
    @Override
    public eu.fenteno.mw.shapes.RectF
    calculateRectForAcceptedDrawingArea(Canvas c) {
        float paddingX = c.getWidth() * DrawState.DRAWING_PADDING_X;
        float paddingY = c.getHeight() * DrawState.DRAWING_PADDING_Y;

        eu.fenteno.mw.shapes.PointF leftTop = mapPoint( new eu.fenteno.mw.shapes.PointF(paddingX, paddingY), c);
        eu.fenteno.mw.shapes.PointF rightBottom = mapPoint( new eu.fenteno.mw.shapes.PointF(c.getWidth() - paddingX, c.getHeight() - paddingY), c);

        return new eu.fenteno.mw.shapes.RectF(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y );
    }

    public void
    setOnNextStepInProgram(OnNextStepInProgram onNextStepInProgram) {
        this.onNextStepInProgram = onNextStepInProgram;
    }

    @Override
    public eu.fenteno.boogameslib.util.modules.Module getModule() {
        return module;
    }

    public void setModule(eu.fenteno.boogameslib.util.modules.Module module) {
        this.module = module;
    }

    @Override
    public DrawState
    getCurrentState() {
        return this.state;
    }

    /**
     * Copies the strokes so hint suggestions can be appended without touching shapeList. It
     * includes SUGGESTION and CURRENT_SUGGESTION shapes when a hint exists and writes all of it as
     * SVG to the debug log. A write failure is only printed.
     */
    private void
    logDrawing() {

        try {
            StringWriter svg = new StringWriter();

            ArrayList<ComparableShape> shapes = new ArrayList<>( getShapeList().getShapeList() );

            DrawingHint hint = getDrawingHint();
            if ( hint != null ) {
                shapes.addAll( hint.getShapes( CompletedSign.CompletionType.SUGGESTION, CompletedSign.CompletionType.CURRENT_SUGGESTION ) );
            }

            SvgWriter svgWriter = new SvgWriter();
            svgWriter.write(svg, shapes, true);
            Log.d(TAG, svg.toString() );

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<ComparableShape, ComparableShape>
    getApproxim2RawShapes() {
        return approxim2RawShapes;
    }

    @Override
    public void
    saveShapeImages( String name, List<ComparableShape> ... shapes ) {
        if ( !SAVE_IMAGE_FILES ) return;

    }

    @Override
    public PopupHintHelper
    getPopupHintHelper() {
        return popupHintHelper;
    }

    /**
     * Read by doRun on every frame; false suppresses all popup hints.
     */
    public void
    setShowPopupHints(boolean showPopupHints) {
        this.showPopupHints = showPopupHints;
    }
}
