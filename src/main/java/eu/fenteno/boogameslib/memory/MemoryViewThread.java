package eu.fenteno.boogameslib.memory;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.SurfaceHolder;

import eu.fenteno.boogameslib.BaseGameThread;
import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mogulib2.sound.OnPlayCompletionListener;
import eu.fenteno.mogulib2.ui.bkg.CardBacksideBackground;
import eu.fenteno.mogulib2.ui.bkg.DrawPaintBackground;
import eu.fenteno.mogulib2.ui.components.AbstractPathCalculator;
import eu.fenteno.mogulib2.ui.components.NoteDisplayComponent;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Draw loop and game logic for the memory game: cards are opened two at a time, matching pairs
 * stay open, others are closed again after a delay.
 */
public class MemoryViewThread extends BaseGameThread {

    /** space on the canvas in % at the borders to reduce sign size by */
    private static final float CANVAS_PADDING = 0.1f;

    /** tag used in logging */
    private static final String TAG = "MemoryViewThread";

    /**
     * MAIN means no card is being opened, OPENING_1 and OPENING_2 follow the first and second tap,
     * CLOSING waits for a mismatched pair to close, DISPLAY_NOTE shows the final rating.
     */
    private enum Progress {
        MAIN,
        OPENING_1,
        OPENING_2,
        CLOSING,
        DISPLAY_NOTE
    }

    /**
     * sign areas divided into rows and columns to correctly draw the cards
     * regarding the amount of signs chosen
     */
    private SignAreas signAreas;

    /**
     * necessary animations to open the cards; the draw loop checks them outside the surface lock
     * while the handler thread may clear them
     */
    private List<ValueAnimator> openCardAnimators = new CopyOnWriteArrayList<>();

    /**
     * Cards are laid out lazily on the first frame, because the grid depends on the canvas size.
     */
    private boolean signsInitialized = false;

    /** paints used to draw the opened cards and the card borders */
    private Paint openLinePaint, cardBorderPaint;

    /** currently open cards, there could only be max. 2 */
    private List<MemoryCard> currentOpenCards = new ArrayList<MemoryCard>(2);

    /**
     * Holds two cards per sign; null until initSigns has run.
     */
    private List<MemoryCard> cards;

    /** animator to close the open cards after a delay */
    private ValueAnimator closeCardAnimator;

    private DrawPaintBackground cardBacksideBackground = new CardBacksideBackground();

    /** current step of opening and closing cards */
    private Progress progress = Progress.MAIN;

    /** paint used to draw the backside of the cards */
    private Paint backPaint;

    /** count moves to calculate the level progress */
    private int moveCount = 0;

    public MemoryViewThread(SurfaceHolder surfaceHolder, Context context, Handler handler, BaseSurfaceView parentView) {
        super(surfaceHolder, context, handler, parentView);
    }

    @Override
    protected void initPaints() {
        super.initPaints();
        openLinePaint = new Paint(linePaint);
        openLinePaint.setStrokeWidth(linePaint.getStrokeWidth());
        openLinePaint.setARGB(255, 0, 200, 0);

        cardBorderPaint = new Paint();
        cardBorderPaint.setAntiAlias(true);
        cardBorderPaint.setARGB(255, 0, 0, 0);
        // Width is divided by the density, so on a density-2 screen the stroke is 1.5 px.
        cardBorderPaint.setStrokeWidth(3f / parentView.getResources().getDisplayMetrics().density);
        cardBorderPaint.setStyle(Paint.Style.STROKE);

        backPaint = new Paint();
        backPaint.setARGB(255, 200, 200, 200);
        backPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void run() {
        try {
            init();
            while (running) {
                // Frames are only drawn when something changed or an open animation or note is
                // showing, to save work between taps.
                if (redrawRequired || currentPositionChanged
                        || isAnyAnimatorRunning(openCardAnimators) || noteDisplayComponent != null) {
                    // Only a touch cancels a pending close, so a tap during the delay closes the
                    // mismatched pair at once. The cancel is posted because animators belong to
                    // the handler thread; it cancels the animator seen here, as the close may have
                    // ended and cleared the field before it runs.
                    final ValueAnimator closeAnimator = closeCardAnimator;
                    if (currentPositionChanged && closeAnimator != null && closeAnimator.isStarted()) {
                        handler.post(new Runnable() {
                            public void run() {
                                closeAnimator.cancel();
                            }
                        });
                    }
                    doRun();
                }
                if (softStopTime > 0 && System.currentTimeMillis() > softStopTime) {
                    onSoftStop();
                }
                // Sleeps 20 ms per loop, so at most about 50 frames per second.
                Thread.sleep(20);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            // The loop is marked stopped before resources are released, even on an exception.
            running = false;
            release();
        }
    }

    @Override
    protected void init() {
        super.init();
        cardBacksideBackground.initPaints(parentView.getResources());
    }

    @Override
    public void reset() {
        super.reset();
        setProgress(Progress.MAIN);
        redrawRequired = true;
        // Forces the cards to be dealt again on the next frame with fresh random positions.
        signsInitialized = false;
        // The new deal starts with no card turned, also when one was turned at the reset.
        synchronized (surfaceHolder) {
            currentOpenCards.clear();
            openCardAnimators.clear();
        }
    }

    protected void doRun() throws InterruptedException {
        Canvas c = null;
        try {
            c = surfaceHolder.lockCanvas(null);
            if (c == null) {
                return;
            }
            synchronized (surfaceHolder) {
                drawBackground(c, backgroundPaint);

                if (!signsInitialized) {
                    // A new deal starts afresh, without the moves and the note of a game before.
                    moveCount = 0;
                    noteDisplayComponent = null;
                    initSigns(c);
                }

                if (currentPositionChanged && currentPosition != null) {
                    // A new card may be opened only when nothing is open and no close is pending,
                    // or when exactly one card is open; a third tap is ignored.
                    if (currentOpenCards.size() == 0 && progress == Progress.MAIN || currentOpenCards.size() == 1) {
                        for (MemoryCard memoryCard : cards) {
                            // Already matched cards and the card opened first cannot be picked
                            // again.
                            if (!memoryCard.open
                                    && getCardBounds(memoryCard, false).contains(currentPosition.x, currentPosition.y)
                                    && !currentOpenCards.contains(memoryCard)) {
                                currentOpenCards.add(memoryCard);
                                Log.d(TAG, "add open card: " + memoryCard);

                                if (progress == Progress.MAIN) {
                                    setProgress(Progress.OPENING_1);
                                } else {
                                    setProgress(Progress.OPENING_2);
                                }
                                createAndStartOpenCardAnimator();
                                // Every opened card counts as a move, so one pair costs two moves.
                                moveCount++;
                            }
                        }
                    } else {
                        Log.d(TAG, "Nothing to do, progress: " + progress + ", current open cards: " + currentOpenCards);
                    }
                }

                drawCurrentOpenCards(c);
                drawCards(c);

                if (noteDisplayComponent != null) {
                    noteDisplayComponent.process(c);

                    // After the game is complete, a tap ends the note display and moves on to the
                    // next program step.
                    if (currentPositionChanged) {
                        noteDisplayComponent.cancel(getHandler());
                        if (onNextStepInProgram != null) {
                            onNextStepInProgram.nextPlease();
                        }
                        noteDisplayComponent = null;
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
            // Cleared even when no canvas was available, so one tap is handled at most once.
            currentPositionChanged = false;
            redrawRequired = false;
        }
    }

    private void createAndStartOpenCardAnimator() {
        final ValueAnimator openAnimator = ValueAnimator.ofFloat(0f, 1f);
        openAnimator.setDuration(750);
        openAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "Starting open card animator ...");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Sound and the pair check run on end and on cancel alike, so a cancelled opening
                // still completes the move.
                onEndOrCancel();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onEndOrCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            private void onEndOrCancel() {
                bookvaMediaPlayer.playOpen(null);
                // The pair is only checked after the second card has finished opening.
                if (progress == Progress.OPENING_2) {
                    checkOpenResult();
                }
            }
        });
        // Added before starting, so the index of the animator matches the index of its card in
        // currentOpenCards.
        openCardAnimators.add(openAnimator);
        handler.post(new Runnable() {
            public void run() {
                openAnimator.start();
            }
        });
    }

    private void createAndStartCloseCardAnimator() {
        closeCardAnimator = ValueAnimator.ofFloat(1f, 0f);
        closeCardAnimator.setDuration(750);
        // The mismatched pair stays visible for one second before it starts closing.
        closeCardAnimator.setStartDelay(1000);
        closeCardAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "Starting close card animator ...");
                // Clearing the open animators makes drawCurrentOpenCards switch to the close
                // animation. Under the surface lock, as doRun draws them.
                synchronized (surfaceHolder) {
                    openCardAnimators.clear();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                clearCurrentOpenCards();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                clearCurrentOpenCards();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            private void clearCurrentOpenCards() {
                Log.d(TAG, "clearCurrentOpenCards()");
                bookvaMediaPlayer.playClose(null);
                // Under the surface lock, as doRun draws the open cards.
                synchronized (surfaceHolder) {
                    currentOpenCards.clear();
                    // Cleared so that a later mismatch can create a new close animator.
                    closeCardAnimator = null;
                    redrawRequired = true;
                    progress = Progress.MAIN;
                }
            }
        });
        handler.post(new Runnable() {
            public void run() {
                closeCardAnimator.start();
            }
        });
    }

    private void checkOpenResult() {
        // Needs exactly two open cards; called only in OPENING_2.
        if (currentOpenCards.get(0).sign.equals(currentOpenCards.get(1).sign)) {
            // signs match - leave cards open and check if match was last

            // save opened char code to play it after chime sound
            final int openedCharCode = currentOpenCards.get(0).sign.getCharCode();

            // set cards to open and clear current open cards, under the surface lock, as doRun
            // draws them
            synchronized (surfaceHolder) {
                currentOpenCards.get(0).open = true;
                currentOpenCards.get(1).open = true;

                Log.d(TAG, "checkOpenResult(): clear open cards");
                currentOpenCards.clear();
                openCardAnimators.clear();
                setProgress(Progress.MAIN);
            }

            bookvaMediaPlayer.playMagicChime(new OnPlayCompletionListener() {
                @Override
                public void onCompletion() {
                    bookvaMediaPlayer.playLetter(openedCharCode, module.getLocale(), new OnPlayCompletionListener() {
                        @Override
                        public void onCompletion() {
                            // check whether game is completed
                            if (isComplete()) {
                                setProgress(Progress.DISPLAY_NOTE);
                                // rate the moves needed against the number of cards
                                float note = 1f - (float) (moveCount -cards.size()) / moveCount;
                                if (note > 1f) {
                                    note = 1f;
                                }
                                levelProgress.addTry(Math.round(note * 100));
                                noteDisplayComponent = new NoteDisplayComponent();
                                noteDisplayComponent.start(note, getHandler());
                            }
                        }
                    });
                }
            });

        } else {
            // show open cards for a second, then close them
            if (closeCardAnimator == null) {
                setProgress(Progress.CLOSING);
                createAndStartCloseCardAnimator();
            }
        }

        redrawRequired = true;
    }

    private void setProgress(Progress newProgress) {
        progress = newProgress;
        Log.d(TAG, "Set new progress: " + progress);
    }

    private void drawCurrentOpenCards(Canvas c) {
        for (int i = 0; i < currentOpenCards.size(); i++) {
            MemoryCard openCard = currentOpenCards.get(i);
            RectF bounds = getCardBounds(openCard, true);
            cardBacksideBackground.drawBackground(c, bounds);
            // Cards without their own open animator are drawn from the close animator, if it runs.
            if (openCardAnimators.size() > i) {
                Float completeness = (Float) openCardAnimators.get(i).getAnimatedValue();
                drawSign(openCard, c, completeness, linePaint, bounds);
            } else {
                // the field may be cleared on the handler thread meanwhile
                ValueAnimator closeAnimator = closeCardAnimator;
                if (closeAnimator != null && closeAnimator.isRunning()) {
                    Float completeness = (Float) closeAnimator.getAnimatedValue();
                    drawSign(openCard, c, completeness, linePaint, bounds);
                }
            }
        }
    }

    private void initSigns(Canvas c) {
        // Twice as many cells are requested as there are signs, one per card.
        signAreas = AbstractPathCalculator.calculateSignAreas(signs.size() * 2, c, null);
        Log.d(TAG, "Sign areas calculated: " + signAreas.toString());

        // generate all possible positions of cards
        List<Point> allPositions = new ArrayList<Point>(signAreas.cellCount);
        for (int row = 0; row < signAreas.rowCount; row++) {
            for (int col = 0; col < signAreas.colCount; col++) {
                // The grid may have more rows times columns than cells, so extra positions are
                // left out.
                if (allPositions.size() < signAreas.cellCount) {
                    allPositions.add(new Point(col, row));
                }
            }
        }

        // add cards for each sign
        cards = new ArrayList<MemoryCard>();
        for (int i = 0; i < signs.size(); i++) {
            // add 2 cards each
            for (int j = 0; j < 2; j++) {
                // select a random position
                int randomIndex = random.nextInt(allPositions.size());
                Point pos = allPositions.get(randomIndex);
                // Each position is removed once used, so no two cards share a cell.
                allPositions.remove(randomIndex);

                // add new memory card
                cards.add(new MemoryCard(pos, signs.get(i)));
            }
        }
        signsInitialized = true;
    }

    private void drawCards(Canvas canvas) {
        for (MemoryCard card : cards) {
            if (card.open) {
                // A completeness of -1 draws the whole sign at once.
                drawSign(card, canvas, -1f, openLinePaint, null);
            } else if (!currentOpenCards.contains(card)) {
                RectF bounds = getCardBounds(card, true);
                cardBacksideBackground.drawBackground(canvas, bounds);
            } else {
                // if drawing is called always, this shouldn't be neccessary here
                redrawRequired = true;
            }
            drawBorder(card, canvas);
        }
    }

    private void drawSign(MemoryCard card, Canvas c, float completeness, Paint linePaint, RectF area) {
        if (area == null) {
            area = getCardBounds(card, true);
        }
        eu.fenteno.mw.shapes.RectF signBox = new eu.fenteno.mw.shapes.RectF(area.left, area.top, area.right, area.bottom);
        RectF signArea = new RectF(signBox.leftTop.x, signBox.leftTop.y, signBox.rightBottom.x, signBox.rightBottom.y);
        Matrix matrix = SignDrawUtils.getSignTransformationMatrix(signArea, 0.2f);
        c.save();
        c.setMatrix(matrix);
        // Values above 0.9 are shown as fully drawn, so the sign appears complete before the
        // animation ends.
        if (completeness > 0.9f || completeness < 0) {
            completeness = 1f;
        }
        if (PointUtils.ge(completeness, 0f)) {
            PointF topLeft = mapPoint(signBox.leftTop, c);
            PointF bottomRight = mapPoint(signBox.rightBottom, c);

            // reveal the sign from the right by the completeness
            c.clipRect(bottomRight.x - (bottomRight.x - topLeft.x) * completeness, topLeft.y, bottomRight.x, bottomRight.y);
            c.drawARGB(255, 255, 255, 255);
        }

        Sign sign = card.sign;
        // The outline paint is drawn first so the line paint lies on top of it.
        SignDrawUtils.drawShapes(sign.getShapeList(), c, outerLinePaint);
        SignDrawUtils.drawShapes(sign.getShapeList(), c, linePaint);
        c.restore();
    }

    private void drawBorder(MemoryCard card, Canvas c) {
        RectF bounds = getCardBounds(card, true);
        c.drawRoundRect(bounds, 5, 5, cardBorderPaint);
    }

    private RectF getCardBounds(MemoryCard card, boolean withoutBorders) {
        eu.fenteno.mw.shapes.RectF area = signAreas.getArea(card.pos.x, card.pos.y);
        RectF rect = new RectF(area.leftTop.x, area.leftTop.y, area.rightBottom.x, area.rightBottom.y);
        // The inner bounds are scaled by 0.75 for drawing; taps are tested against the full cell.
        return withoutBorders ? shrink(rect, 0.75f) : rect;
    }

    /**
     * check if all cards are open
     */
    private boolean isComplete() {
        boolean complete = true;
        for (MemoryCard card : cards) {
            if (!card.open) {
                complete = false;
                break;
            }
        }
        return complete;
    }
}
