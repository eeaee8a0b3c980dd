/*
 * Runs a bomb game on a drawing surface. The player drags a bomb under a sign and taps to blow the
 * sign into pieces, then drags each piece back onto its grey outline. The loop in run calls doRun
 * only when input or animation needs a frame, and doRun moves a Progress state machine from
 * BOMB_PLACEMENT through BOMB_PLACED, DETONATION and RECOVERY to DISPLAY_NOTE. The explosion
 * animator's listener breaks the sign, builds brokenShapesMap and switches progress, while doRun
 * reads touches and moves pieces. Dropped pieces are checked against brokenSign through
 * brokenShapesMap, and placing the last piece plays sounds, scores the elapsed time and shows a
 * note.
 */
package eu.fenteno.boogameslib.furzbombe;

import android.animation.Animator;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import eu.fenteno.boogameslib.BaseGameThread;
import eu.fenteno.mogulib2.anim.HistoryAnimator;
import eu.fenteno.mogulib2.sound.OnPlayCompletionListener;
import eu.fenteno.mogulib2.svg.SvgCanvasListener;
import eu.fenteno.mogulib2.ui.components.NoteDisplayComponent;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.analyze.detail.AcceptedDrawingRect;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeBreakUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;
import eu.fenteno.svglib.SvgReader;
import eu.fenteno.svglib.SvgReaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Input state such as currentPosition, currentAction, currentPositionChanged and random, plus the
 * base paints, is not declared here; doRun reads it each frame, and animator and sound callbacks
 * also change progress and related fields.
 */
public class FurzBombeViewThread extends BaseGameThread {

    private static final String TAG = "FurzBombeViewThread";

    /**
     * Fraction cut off each side of the canvas when the accepted drawing rect is built on the
     * first frame.
     */
    private static final float CANVAS_PADDING = 0.15f; // in range 0f..1f
    private static final float BOMB_SIZE = 0.6f; // in range 0f..1f
    private static final float MIN_EXPLOSION_SIZE = 0.4f; // in range 0f..1f
    private static final float MAX_EXPLOSION_SIZE = 1f; // in range 0f..1f
    /**
     * Largest distance, in canvas units, between a dropped piece's start or end and its target
     * that still snaps it into place.
     */
    private static final float MAX_PLACEMENT_DISTANCE = 0.15f;
    /**
     * A touch must land closer than this, here 0.3, to an unplaced piece to pick it up.
     */
    private static final float MAX_GLUE_DISTANCE = BOMB_SIZE / 2f;
    /**
     * Share of the explosion animation during which blast images are drawn; with the 3000 ms
     * duration, that is the first 2400 ms.
     */
    private static final float EXPLOSION_SHOW = 0.8f;

    /**
     * States of one round, reached in declaration order through doRun, the explosion listener and
     * the completion sound callback; reset goes back to BOMB_PLACEMENT.
     */
    private enum Progress {
        BOMB_PLACEMENT,
        BOMB_PLACED,
        DETONATION,
        RECOVERY,
        DISPLAY_NOTE
    }

    private Progress progress = Progress.BOMB_PLACEMENT;

    private ShapeBreakUtils shapeBreak = new ShapeBreakUtils();

    /**
     * The sign cut into pieces at their original places; drawn as grey hints and used as placement
     * targets.
     */
    private List<ComparableShape> brokenSign;
    /**
     * Broken pieces grouped by the sign shape they came from, in breakSign's order; canBePlaced
     * scans these lists from both ends.
     */
    private Map<ComparableShape,List<ComparableShape>> brokenShapesMap;

    private AcceptedDrawingRect drawingRect;

    /**
     * Bomb center in canvas units; it follows the finger during BOMB_PLACEMENT and is the origin
     * of every piece's flight.
     */
    private PointF bombPosition;
    /**
     * Center of the current blast image, picked anew for each tenth of the animation.
     */
    private PointF explosionPosition;

    /**
     * Drives the detonation from 0 to 1; its history records which tenths already have a blast
     * position.
     */
    private HistoryAnimator<Integer> explosionAnimator;

    /**
     * Flight state per piece, in the same index order as pieces, so updateExplosionPieces can
     * replace entry i of pieces.
     */
    private List<ExplosionPiece> explosionPieces;

    /**
     * Set when the detonation ends; the time from here to the last placement sets the score.
     */
    private long gameStart;

    /**
     * Current positions of the movable pieces, created as clones of brokenSign in the same order.
     */
    private List<ComparableShape> pieces;
    /**
     * Index into pieces of the held piece, or -1 when nothing is held.
     */
    private int selectedPieceIndex = -1;
    /**
     * Offset from the touch point to the held piece's start, so the piece keeps the spot where it
     * was grabbed and does not jump its start under the finger.
     */
    private PointF selectedPieceShiftToDragPoint = null;
    /**
     * Pieces snapped into place; once its size equals pieces.size() the round is complete, and
     * placed pieces cannot be picked up again.
     */
    private Set<ComparableShape> placedPieces = new HashSet<ComparableShape>();

    private Paint hintPaint;
    private Paint selectedPiecePaint;
    private Paint placedPiecePaint;

    /**
     * Number of parts breakSign cuts each sign shape into; read at each detonation.
     */
    private int piecesPerShape = 2;

    public FurzBombeViewThread(SurfaceHolder surfaceHolder, Context context,
                               Handler handler, BaseSurfaceView parentView) {

        super(surfaceHolder, context, handler, parentView);
        initPaints();
    }

    /**
     * Loops until running is cleared, drawing a frame only when needed and checking the soft stop
     * deadline on each pass; the finally block releases resources even after an interrupt.
     */
    @Override
    public final void run() {
        try {
            init();
            while (running) {
                // draw only when something changed or is animating
                if (currentPositionChanged || isAnyAnimatorRunning(explosionAnimator) || noteDisplayComponent != null ||
                        redrawRequired) {
                    doRun();
                }
                // A positive softStopTime is a wall-clock deadline, and once it has passed,
                // onSoftStop is called.
                if (softStopTime > 0 && System.currentTimeMillis() > softStopTime) {
                    onSoftStop();
                }
                // exhale
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // cleanup if anything unforeseen happens
            running = false;
            release();
        }
    }

    /**
     * Draws one frame and advances the round from the latest touch. All state changes happen while
     * holding the surfaceHolder lock. currentPositionChanged is cleared in finally, so the same
     * touch does not trigger another frame unless something else asks for one.
     */
    protected void doRun() throws InterruptedException {
        Canvas c = null;
        try {
            c = surfaceHolder.lockCanvas(null);
            // lockCanvas gives null while the surface is not ready; the finally block still clears
            // currentPositionChanged.
            if (c == null) {
                return;
            }
            prepareCanvas(c, 0.32f);
            synchronized (surfaceHolder) {

                // ================= progress independent code =================
                drawBackground(c, backgroundPaint);

                // Built once from the first frame's canvas, inset by CANVAS_PADDING on every side
                // through mapPoint; reset keeps it.
                if (drawingRect == null ) {
                    PointF leftTop = mapPoint(0, 0, c, CANVAS_PADDING, CANVAS_PADDING);
                    PointF rightBottom = mapPoint(c.getWidth(), c.getHeight(), c, -CANVAS_PADDING, -CANVAS_PADDING);

                    RectF r = new RectF(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
                    drawingRect = new AcceptedDrawingRect(r);
                    Log.d(TAG, "Accepted drawing rect: " + r.toShortString());
                }

                if (progress == Progress.BOMB_PLACEMENT && bombPosition == null) {
                    // position bomb centered on the bottom of the canvas
                    bombPosition = new PointF(0.5f, 1f);
                }

                // ================= progress dependent code =================
                if (progress == Progress.BOMB_PLACEMENT) {
                    if (currentPosition != null) {
                        // Until the finger lifts, the bomb follows it, mapped into canvas
                        // coordinates.
                        bombPosition = mapPoint(currentPosition.x, currentPosition.y, c);
                    }
                    if (currentAction == MotionEvent.ACTION_UP) {
                        progress = Progress.BOMB_PLACED;
                    }
                } else if (progress == Progress.BOMB_PLACED) {
                    // A tap on the placed bomb builds a new animator; progress changes only when
                    // that animator actually starts.
                    if (currentAction == MotionEvent.ACTION_DOWN) {
                        explosionAnimator = new HistoryAnimator<Integer>();
                        explosionAnimator.setFloatValues(0, 1f);
                        explosionAnimator.setDuration(3000);
                        explosionAnimator.addListener(new Animator.AnimatorListener() {
                            // Runs when the animator starts. It cuts the sign into piecesPerShape
                            // parts per shape, groups them, plays the sound and sets the pieces in
                            // flight. progress is set last, after pieces and explosionPieces
                            // exist.
                            @Override
                            public void onAnimationStart(Animator animation) {
                                Log.d(TAG, "Starting explosion animator... ");
                                brokenSign = shapeBreak.breakSign(getSign(), piecesPerShape, true, true);
                                fillShapesMap();
                                bookvaMediaPlayer.playFurz();
                                detonate();
                                progress = Progress.DETONATION;
                            }

                            // Switches to RECOVERY, flags one more frame because the loop stops
                            // drawing once the animator stops, and starts the scoring clock.
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                progress = Progress.RECOVERY;
                                currentPositionChanged = true;

                                gameStart = System.currentTimeMillis();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // A cancelled detonation also moves to RECOVERY, with the pieces
                                // where they stopped.
                                onAnimationEnd(animation);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                // nothing
                            }

                            // Clones brokenSign into pieces and sends each piece along the line
                            // from the bomb to its start, at half that distance as velocity; a
                            // bomb at (0.5, 1) and a start at (0.5, 0.2) give distance 0.8 and
                            // velocity 0.4.
                            private void detonate() {
                                pieces = new ArrayList<ComparableShape>(brokenSign.size());
                                for (int i = 0; i < brokenSign.size(); i++) {
                                    pieces.add((ComparableShape) brokenSign.get(i).cloneShape());
                                }

                                explosionPieces = new ArrayList<ExplosionPiece>(pieces.size());
                                for (ComparableShape piece : pieces) {


                                    Line lineToPiece = new Line(bombPosition, piece.getStart());
                                    float distance = PointUtils.calculateDistance(bombPosition, piece.getStart());

                                    ExplosionPiece explosionPiece = new ExplosionPiece(piece,
                                            ShapeUtils.getLineAngle(lineToPiece), bombPosition, distance / 2f);

                                    explosionPieces.add(explosionPiece);
                                }
                            }

                            private void randomizePieces() {
                                pieces = new ArrayList<ComparableShape>(brokenSign.size());
                                for (int i = 0; i < brokenSign.size(); i++) {
                                    ComparableShape transformedShape = (ComparableShape)brokenSign.get(i).transform(
                                            new PointF(-0.5f + 2f*random.nextFloat(), -1f + 4f*random.nextFloat()), 1f, true);

                                    if (!drawingRect.isAccepted(transformedShape.getStart())) {
                                        PointF newStart = drawingRect.adjustToBeAccepted(transformedShape.getStart());
                                        transformedShape = (ComparableShape) transformedShape.transform(
                                                transformedShape.getStart().minus(newStart), 1f, true);
                                    }
                                    if (!drawingRect.isAccepted(transformedShape.getEnd())) {
                                        PointF newEnd = drawingRect.adjustToBeAccepted(transformedShape.getEnd());
                                        transformedShape = (ComparableShape) transformedShape.transform(
                                                transformedShape.getEnd().minus(newEnd), 1f, true);
                                    }
                                    pieces.add(i, transformedShape);
                                }
                            }
                        });
                        // Start is posted to the handler, so it and the listener callbacks run on
                        // the handler's thread rather than in this render loop.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                explosionAnimator.start();
                            }
                        });
                    }
                } else if (progress == Progress.RECOVERY) {
                    // Touch down picks the nearest unplaced piece within MAX_GLUE_DISTANCE and
                    // records where on it the finger landed.
                    if (currentAction == MotionEvent.ACTION_DOWN) {
                        PointF mappedCurrentPoint = mapPoint(currentPosition, c);
                        int idx = getNearestShapeIndex(mappedCurrentPoint);
                        Log.d(TAG, "Find nearest shape with index: " + idx);
                        if (idx != -1) {
                            ComparableShape cs = pieces.get(idx);
                            if (!placedPieces.contains(cs)) {
                                selectedPieceIndex = idx;
                                selectedPieceShiftToDragPoint = cs.getStart().minus(mappedCurrentPoint);
                            }
                        }
                    } else if (currentAction == MotionEvent.ACTION_UP) {
                        // transform moves a shape by minus the given delta. Shifting the held
                        // piece by its start minus a candidate's start therefore puts both starts
                        // together, and the equality test then accepts only targets equal to the
                        // piece up to translation.
                        if (selectedPieceIndex != -1) {
                            ComparableShape cs = pieces.get(selectedPieceIndex);
                            placing:
                            for (ComparableShape sourceShape : brokenShapesMap.keySet()) {
                                for (ComparableShape brokenPiece : brokenShapesMap.get(sourceShape)) {
                                    ComparableShape transformed = (ComparableShape) cs.transform(cs.getStart().minus(brokenPiece.getStart()), 1f, true);
                                    Log.d(TAG, "Checking cs: " + brokenPiece + ", transformed: " + transformed);
                                    if (PointUtils.floatsEqual(transformed, brokenPiece) && !placedPieces.contains(brokenPiece)) {
                                        // canBePlaced decides whether the drop is close enough and
                                        // returns the shift that snaps the piece.
                                        PointF delta = canBePlaced(brokenPiece, cs);
                                        Log.d(TAG, "delta: " + delta + ", " + brokenPiece);
                                        if (delta != null) {
                                            ComparableShape ts = (ComparableShape)cs.transform(delta, 1f, true);
                                            Log.d(TAG, "right placed: " + ts);
                                            onRightPlacement(ts);
                                            // This leaves both loops, so the piece is placed once.
                                            break placing;
                                        }
                                    }
                                }

                            }
                        }
                        // The piece is released whether or not it snapped.
                        selectedPieceIndex = -1;
                    } else if (currentAction == MotionEvent.ACTION_MOVE
                            && selectedPieceIndex != -1) {

                        // The delta is start minus (touch point plus offset), so the moved start
                        // lands on the touch point plus the stored offset.
                        ComparableShape cs = pieces.get(selectedPieceIndex);
                        ComparableShape movedCs = (ComparableShape) cs.transform(
                                cs.getStart().minus(mapPoint(currentPosition, c)).minus(selectedPieceShiftToDragPoint), 1f, true);
                        // The source is carried over so that sourceOrSelf still finds the
                        // original shape after the move.
                        movedCs.setSource(cs.getSource());

                        // A move that would leave or cross the accepted rect is dropped, and the
                        // piece stays at its last valid spot.
                        if (!isOutsideOrIntersecting(movedCs)) {
                            pieces.remove(selectedPieceIndex);
                            pieces.add(selectedPieceIndex, movedCs);
                        } else {
                            Log.d(TAG, "Intersects with drawing rect: " + movedCs + ", do not move");
                        }
                    }
                }

                // The outline paint is drawn first so the inner line lies on top.
                if (progress == Progress.BOMB_PLACEMENT
                        || progress == Progress.BOMB_PLACED) {
                    // display whole sign
                    drawShapes(c, getSign().getShapeList(), outerLinePaint);
                    drawShapes(c, getSign().getShapeList(), linePaint);
                    drawBomb(c);
                } else {
                    // From the blast on, brokenSign is drawn thin and grey as the targets to
                    // rebuild.
                    drawShapes(c, brokenSign, hintPaint);
                    if (progress == Progress.DETONATION) {
                        animateDetonation(c);
                    } else {
                        for (int i = 0; i < pieces.size(); i++) {
                            ComparableShape p = pieces.get(i);
                            drawShape(c, p, outerLinePaint);
                            Paint innerPaint;
                            // Placed green takes precedence over the selected color, which takes
                            // precedence over the plain line paint.
                            if (placedPieces.contains(p)) {
                                innerPaint = placedPiecePaint;
                            } else if (i == selectedPieceIndex) {
                                innerPaint = selectedPiecePaint;
                            } else {
                                innerPaint = linePaint;
                            }
                            drawShape(c, p, innerPaint);
                        }
                    }
                }

                // display result
                if (progress == Progress.DISPLAY_NOTE && noteDisplayComponent != null) {
                    // While the note exists, the loop keeps drawing; the next touch dismisses it
                    // and asks the program for the next step.
                    noteDisplayComponent.process(c);
                    if (currentPositionChanged) {
                        // delete view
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
            currentPositionChanged = false;
        }
    }

    // if it can be placed - returns delta. Otherwise - returns null
    private PointF canBePlaced(ComparableShape brokenShapePiece, ComparableShape movedPiece) {

        // Tries three snaps in turn. First, the held piece's start near the matching piece's
        // start. Then, for lines only, the start of the first unplaced piece from the same source
        // shape. Last, the end of the last unplaced one against the held piece's end. The returned
        // delta is moved point minus target point, which transform turns into a move onto the
        // target.
        Log.d(TAG, "Can be Placed: " + brokenShapePiece + ", " + movedPiece);
        // Example: a target start at (0.2, 0.3) and a drop start at (0.3, 0.3) are 0.1 apart,
        // under 0.15, so the delta is (0.1, 0).
        if (PointUtils.calculateDistance(brokenShapePiece.getStart(), movedPiece.getStart()) < MAX_PLACEMENT_DISTANCE) {
            return movedPiece.getStart().minus(brokenShapePiece.getStart());
        }
        // check only for lines, arcs are handled like this
        if (brokenShapePiece instanceof Arc) {
            return null;
        }

        // need to check witch this piece have a successors
        List<ComparableShape> sublines = brokenShapesMap.get(sourceOrSelf(brokenShapePiece));
        // From the front, placed sublines are skipped, and only the first unplaced one is tried
        // before the loop stops; a matching piece can thus fill the remaining gap at its front
        // end.
        for (int i = 0; i < sublines.size(); i++) {
            ComparableShape subline = sublines.get(i);
            Log.d(TAG, "Check from start " + subline);
            if (!placedPieces.contains(subline) && PointUtils.calculateDistance(subline.getStart(), movedPiece.getStart()) < MAX_PLACEMENT_DISTANCE) {
                return movedPiece.getStart().minus(subline.getStart());
            } else if (!placedPieces.contains(subline)) {
                break;
            }
        }

        // Mirrors the loop above from the back, comparing ends, so a piece can also close the gap
        // from the far end.
        for (int i = sublines.size()-1; i >= 0; i--) {
            ComparableShape subline = sublines.get(i);
            Log.d(TAG, "Check from end " + subline);
            if (!placedPieces.contains(subline)) {
                if (PointUtils.calculateDistance(subline.getEnd(), movedPiece.getEnd()) < MAX_PLACEMENT_DISTANCE) {
                    return movedPiece.getEnd().minus(subline.getEnd());
                }
                break;
            }
        }
        // finally
        return null;

    }

    /**
     * Swaps the held piece for its snapped copy and marks it placed. The last placement chains
     * chime, letter sound and scoring through completion callbacks; any other placement plays a
     * ping.
     */
    private void onRightPlacement(ComparableShape transformed) {
        pieces.remove(selectedPieceIndex);
        pieces.add(selectedPieceIndex, transformed);

        placedPieces.add(transformed);
        // Completion compares only the count of placed pieces with the number of pieces.
        if (placedPieces.size() == pieces.size()) {
            // complete
            bookvaMediaPlayer.playMagicChime(new OnPlayCompletionListener() {
                @Override
                public void onCompletion() {
                    bookvaMediaPlayer.playLetter(getSign().getCharCode(), module.getLocale(), new OnPlayCompletionListener() {
                        @Override
                        public void onCompletion() {
                            long gameDuration = System.currentTimeMillis() - gameStart;
                            // Time from the end of the blast to the end of the letter sound is
                            // scored linearly: 5000 ms gives 1, each further 300 ms costs 0.01, so
                            // 20000 ms gives 0.5 and 35000 ms gives 0, before clamping to 0.05..1.
                            float note = 1f - (gameDuration - 5000) / 30000f;

                            Log.d(TAG, "note: " + note + ", duration: " + gameDuration);

                            if (note > 1) {
                                note = 1;
                            } else if (note < 0.05) {
                                note = 0.05f;
                            }

                            // Stored as a whole percent; for example, 0.5 becomes 50.
                            levelProgress.addTry(Math.round(note * 100));
                            // Set from the sound callback; the render loop picks the note up on
                            // its next pass, since the note being present keeps it drawing.
                            progress = Progress.DISPLAY_NOTE;
                            noteDisplayComponent = new NoteDisplayComponent();
                            noteDisplayComponent.start(note, getHandler());
                        }
                    });
                }
            });
        } else {
            bookvaMediaPlayer.playPing(null);
        }
    }


    /**
     * The three extra paints are copies of linePaint, so they keep its settings except for what is
     * changed here.
     */
    @Override
    protected void initPaints() {
        super.initPaints();

        hintPaint = new Paint(linePaint);
        // Half-width, butt-capped grey for the target hints.
        hintPaint.setStrokeWidth(linePaint.getStrokeWidth()/2);
        hintPaint.setStrokeCap(Paint.Cap.BUTT);
        hintPaint.setARGB(255, 180, 180, 180);

        selectedPiecePaint = new Paint(linePaint);
        // Partly transparent yellow marks the held piece.
        selectedPiecePaint.setARGB(200, 200, 200, 0);

        placedPiecePaint = new Paint(linePaint);
        placedPiecePaint.setARGB(255, 0, 200, 0);
        // Placed pieces are green, with the base stroke width divided by the screen density.
        placedPiecePaint.setStrokeWidth(DEFAULT_STROKE_WIDTH / parentView.getResources().getDisplayMetrics().density);
    }


    private void drawBomb(Canvas c) {
        SvgReaderListener rl = new SvgCanvasListener(c, getBombBounds(c));
        drawSvg(context.getAssets(), rl, "dynamite01");
    }

    /**
     * A square of side BOMB_SIZE centered on the bomb; a bomb at (0.5, 1) gives left 0.2, top 0.7,
     * right 0.8 and bottom 1.3.
     */
    private android.graphics.RectF getBombBounds(Canvas c) {
        return new android.graphics.RectF(bombPosition.x - BOMB_SIZE/2, bombPosition.y - BOMB_SIZE/2,
                bombPosition.x + BOMB_SIZE/2, bombPosition.y + BOMB_SIZE/2);
    }

    /**
     * Draws one detonation frame from the animator's value: blasts during the first EXPLOSION_SHOW
     * of the run, then every piece after updateExplosionPieces moves it, each spun about its own
     * center.
     */
    private void animateDetonation(Canvas c) {
        // The listener may already have ended the run; without a running animator there is nothing
        // to draw for this frame.
        if (explosionAnimator == null || !explosionAnimator.isRunning()) {
            return;
        }
        Float animatedValue = (Float) explosionAnimator.getAnimatedValue();

        if (animatedValue < EXPLOSION_SHOW) {
            int explosionCount = 10;
            // The first 0.8 of the run splits into tenths, index 0 to 7, and each gets a random
            // blast position the first time it is reached; for example, value 0.35 gives index 3.
            int index = (int)(explosionCount*animatedValue);
            if (!explosionAnimator.containsHistory(index)) {
                // x lies in 0..1 and y in 0..2 of canvas units.
                explosionPosition = new PointF(random.nextFloat(), 2 * random.nextFloat());
                explosionAnimator.addHistory(index);
            }
            // Drawn on every frame with a new random size, so the blast flickers.
            drawExplosion(c);
        }


        // Elapsed milliseconds; for example, 0.5 of 3000 ms is 1500 ms.
        float time = explosionAnimator.getDuration() * animatedValue;
        updateExplosionPieces(time);
        for (ExplosionPiece explosionPiece : explosionPieces) {

            // The piece's center is mapped through the canvas matrix, so the rotation of one full
            // turn over the run pivots on the piece itself.
            Matrix m = new Matrix(c.getMatrix());
            PointF center = explosionPiece.piece.getBounds().getCenter();
            float[] coords = new float[]{center.x, center.y};
            m.mapPoints(coords);

            m.postRotate(animatedValue * 360f, coords[0], coords[1]);

            // save and restore keep one piece's rotation from affecting the next piece.
            c.save();
            c.setMatrix(m);

            drawShape(c, explosionPiece.piece, outerLinePaint);
            drawShape(c, explosionPiece.piece, linePaint);

            c.restore();
        }
    }

    /**
     * Moves each piece from its last position by the time since its last update. A piece whose
     * moved copy hits a side of the accepted rect stays put, turns 90 degrees one way or the
     * other, loses half its speed and starts from there on the next frame.
     */
    private void updateExplosionPieces(float time) {
        for (int i = 0; i < explosionPieces.size(); i++) {
            ExplosionPiece piece = explosionPieces.get(i);

            // Time since this piece's last move or bounce, measured in units of 200 ms.
            // Displacement is velocity times that along the current angle.
            float elapsed = (time - piece.startTime) / 200f;
            // Example: velocity 0.4 and a 20 ms step give elapsed 0.1, so the piece moves 0.04
            // along its angle.
            float newX = (float) (piece.velocity * Math.cos(ShapeUtils.toPi(piece.angle)) * elapsed);
            float newY = (float) (piece.velocity * Math.sin(ShapeUtils.toPi(piece.angle)) * elapsed);

            ComparableShape shiftedPiece = (ComparableShape) piece.piece.transform(new PointF(newX, newY), 1f, true);

            Log.d(TAG, "Updated piece " + i + ": " + newX + ", " + newY + ", " + piece.toString() + ", SHIFTED: " + shiftedPiece.toString());
            AcceptedDrawingRect.Side intersectedSide = drawingRect.getIntersectedSide(shiftedPiece, true);
            if (intersectedSide != null) {
                // +90° | -90°
                piece.angle = (piece.angle + (random.nextBoolean() ? 90 : -90)) % 360f;
                piece.explosionPoint = new PointF(piece.piece.getStart());
                piece.startTime = time;
                piece.velocity /= 2f;
                Log.d(TAG, "Intersected side: " + intersectedSide + ", new angle: " + piece.angle);
            } else {
                Log.d(TAG, "Updated piece " + i + ": " + shiftedPiece.toString() + ", old: " + piece.piece.toStringShort() + ", startTime " + elapsed);
                piece.piece = shiftedPiece;
                // The next frame moves it on from here, so it flies at a steady speed.
                piece.startTime = time;
                // pieces and explosionPieces share indices, so entry i of pieces takes the moved
                // shape, and the player later picks pieces up where they landed.
                pieces.remove(i);
                pieces.add(i, piece.piece);
            }
        }
    }

    private void drawExplosion(Canvas c) {
        // Random size between the two limits; for example, a draw of 0.5 gives 0.4 + 0.6 * 0.5 =
        // 0.7.
        float explosionSize = MIN_EXPLOSION_SIZE + (MAX_EXPLOSION_SIZE - MIN_EXPLOSION_SIZE) * random.nextFloat();
        SvgReaderListener rl = new SvgCanvasListener(c, new android.graphics.RectF(
                explosionPosition.x - explosionSize/2, explosionPosition.y - explosionSize/2,
                explosionPosition.x + explosionSize/2, explosionPosition.y + explosionSize/2));
        drawSvg(context.getAssets(), rl, "explosion01");
    }

    /**
     * Streams images/<name>.svg from the assets into the listener, which draws it into its bounds.
     * A missing or unreadable file is logged and nothing is drawn, and the stream is closed in
     * finally either way.
     */
    private void drawSvg(AssetManager assets, SvgReaderListener rl, String name) {
        InputStream svgStream = null;
        try {
            svgStream = assets.open("images/" + name + ".svg");
            SvgReader svgReader = new SvgReader(rl);
            svgReader.read(svgStream);
        } catch (IOException io) {
            Log.e(TAG, "Can't read SVG: " + name, io);
        } finally {
            if (svgStream != null) {
                try {
                    svgStream.close();
                } catch (IOException io) {
                    Log.e(TAG, "Can't read SVG: " + name, io);
                }
            }
        }
    }

    /**
     * Returns the index of the closest unplaced piece whose distance is under MAX_GLUE_DISTANCE,
     * or -1 if none is. Multilines are measured with PointUtils and every other piece as an Arc;
     * because the test is strict less-than, a tie keeps the earlier index.
     */
    private int getNearestShapeIndex(PointF point) {
        float distance = MAX_GLUE_DISTANCE;
        int nearestShapeIdx = -1;

        int i = 0;
        for (ComparableShape shape : pieces) {
            float d;
            if (shape instanceof Multiline) {
                d = PointUtils.calculateBestDistanceToLineSegment((Multiline)shape, point);
            } else {
                d = ShapeUtils.calculateBestDistanceBetween(point, (Arc)shape);
            }

            if (d < distance && !placedPieces.contains(shape)) {
                distance = d;
                nearestShapeIdx = i;
            }
            i++;
        }
        return nearestShapeIdx;
    }

    /**
     * Takes effect at the next detonation, when breakSign reads it.
     */
    public void setPiecesPerShape(int piecesPerShape) {
        this.piecesPerShape = piecesPerShape;
    }

    /**
     * Goes back to bomb placement and forces a frame; drawingRect and bombPosition are kept, so
     * the bomb starts where it last was.
     */
    @Override
    public void reset() {
        super.reset();
        progress = Progress.BOMB_PLACEMENT;
        placedPieces.clear();
        redrawRequired = true;
    }

    /**
     * Groups brokenSign by source shape, keeping breakSign's order inside each list, which
     * canBePlaced relies on when it walks sublines from both ends.
     */
    private void fillShapesMap() {
        brokenShapesMap = new HashMap<ComparableShape, List<ComparableShape>>(getSign().getShapeList().size());
        for (ComparableShape cs : brokenSign) {
            ComparableShape sourceShape = sourceOrSelf(cs);
            List<ComparableShape> shapes = brokenShapesMap.get(sourceShape);
            if (shapes == null) {
                shapes = new ArrayList<ComparableShape>();
                brokenShapesMap.put(sourceShape, shapes);
            }
            shapes.add(cs);
        }
    }

    private ComparableShape sourceOrSelf(ComparableShape shape) {
        // The first entry of getSource is taken as the origin; a shape without a source stands for
        // itself.
        return shape.getSource() != null ? shape.getSource()[0] : shape;
    }

    /**
     * Rejects a shape whose effective bounds intersect the accepted rect's borders, or that have
     * no intersection but are not contained in them; only bounds with no intersection that lie
     * inside pass.
     */
    private boolean isOutsideOrIntersecting(ComparableShape shape) {
        RectF shapeBounds = shape.getEffectiveBounds();
        RectF is = drawingRect.getBorders().intersect(shapeBounds);
        if (is == null) {
            if (!drawingRect.getBorders().contains(shapeBounds)) {
                Log
                    .d(TAG, "Outside of borders: " + drawingRect.getBorders().toShortString() + ", shapeBounds: " + shapeBounds.toShortString());
                return true;
            }
        } else {
            Log.d(TAG, "Intersection of bounds: " + is.toShortString() + ", bounds: " +
                    drawingRect.getBorders().toShortString() + ", shapeBounds: " + shapeBounds.toShortString());
            return true;

        }
        return false;
    }
}
