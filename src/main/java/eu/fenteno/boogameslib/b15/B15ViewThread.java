/*
 * Runs the drawing loop of a sliding puzzle in which a sign's drawing is cut into a grid of cells,
 * one of which is left empty. makePieces puts every piece on its home cell, and the first frame
 * then shuffles with one multi-step animation that keeps moving random neighbours into the gap.
 * Flings stored by onFling become single moves on later frames. Each move is a HistoryAnimator
 * whose value drawPieces reads every frame to slide the moving piece. Its end callback swaps
 * positions and, once every piece is home, plays sounds and shows a score. The drawing thread and
 * the animators, which are started through the handler, share movedPiece, clickedPiece,
 * emptyPiece, fling and the counters.
 */
package eu.fenteno.boogameslib.b15;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import eu.fenteno.boogameslib.BaseGameThread;
import eu.fenteno.mogulib2.anim.HistoryAnimator;
import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mogulib2.sound.OnPlayCompletionListener;
import eu.fenteno.mogulib2.ui.components.NoteDisplayComponent;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.analyze.detail.AcceptedDrawingRect;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.PointF;

import java.util.ArrayList;
import java.util.List;

public class B15ViewThread extends BaseGameThread {

    private static final String TAG = "B15ViewThread";
    private static final float CANVAS_PADDING = 0.1f;
    private static final float SHRINK_PADDING = 0.96f;
    private static final float OUTER_CPAD = 0f;

    /**
     * Cleared by reset so that the next frame shuffles a new puzzle.
     */
    private boolean shuffled = false;
    private int cols;
    private int rows;

    private float pieceDimX;
    private float pieceDimY;
    private List<B15Piece> pieces;
    private Paint stencilPaint;
    private Paint separatorPaint;
    private HistoryAnimator<Integer> pieceMoveAnimator;
    private B15Piece movedPiece;
    private B15Piece emptyPiece;
    private B15Piece clickedPiece;
    private Paint rightPositionPaint;
    /**
     * Incremented in onSwap at the end of every move animation, including once at the end of each
     * shuffle animation.
     */
    private int moveCount = 0;
    /**
     * Counts the single steps of the current shuffle and is compared with moveCount to compute the
     * score.
     */
    private int shuffleMovesCount = 0;
    private Paint ovalBkg;
    private Fling fling;

    public B15ViewThread (SurfaceHolder surfaceHolder, Context context,
                          Handler handler, BaseSurfaceView parentView) {
        super(surfaceHolder, context, handler, parentView);
        // Starts with a 2 by 2 grid so the piece dimensions are valid before the activity sets the
        // difficulty.
        setCols(2);
        setRows(2);
    }

    @Override
    protected void initPaints () {
        super.initPaints();

        stencilPaint = new Paint(linePaint);
        stencilPaint.setARGB(255, 180, 180, 180);

        separatorPaint = new Paint();
        separatorPaint.setAntiAlias( true);
        separatorPaint.setARGB( 255, 0, 0, 0);
        // The stroke width is divided by display density, which keeps it thin when the canvas
        // scale is large.
        separatorPaint.setStrokeWidth( 0.02f / parentView.getResources().getDisplayMetrics().density);
        separatorPaint.setStyle( Paint.Style.STROKE);

        rightPositionPaint = new Paint(linePaint);
        rightPositionPaint.setARGB(255, 0, 220, 0);

        ovalBkg = new Paint();
        ovalBkg.setARGB(255, 200, 200, 200);
        ovalBkg.setStrokeWidth(3f / parentView.getResources().getDisplayMetrics().density);
        ovalBkg.setStyle( Paint.Style.STROKE);
    }

    @Override
    public final void run () {
        try {
            init();

            while (running) {
                // Draws a frame only when something may have changed. A running move animation and
                // an on-screen note need a new frame on every pass.
                if (currentPositionChanged || isAnyAnimatorRunning( pieceMoveAnimator) || noteDisplayComponent != null || redrawRequired) {
                    doRun();
                }

                if (softStopTime > 0 && System.currentTimeMillis() > softStopTime) {
                    onSoftStop();
                }

                // Sleeps 20 ms, so the loop checks at most about 50 times a second.
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Marks the thread stopped before release, so other code that checks running sees the
            // stop even after an interruption.
            running = false;
            release();
        }
    }

    protected void doRun () throws InterruptedException {
        Canvas c = null;
        try {
            c = surfaceHolder.lockCanvas( null);
            // lockCanvas can return null while the surface is not ready. The finally block then
            // skips posting but still clears currentPositionChanged.
            if (c == null) {
                return;
            }

            prepareCanvas(c, CANVAS_PADDING);

            synchronized (surfaceHolder) {
                drawBackground( c, backgroundPaint);
                drawStencil( c);

                // The first frame after init or reset starts the shuffle animation, so shuffling
                // always happens on the drawing thread. A new puzzle starts afresh, without the
                // moves, the shuffle steps and the note of a game before.
                if( !shuffled) {
                    moveCount = 0;
                    shuffleMovesCount = 0;
                    noteDisplayComponent = null;
                    shuffle();
                }
                drawPieces( c);

                // fling handling; read once because onSwap clears the field on the main thread
                Fling fling = this.fling;
                // A fling is acted on only while no move is running. A fling arriving mid-move
                // stays stored until that move's onSwap clears it, so it is dropped.
                if( fling != null && movedPiece == null && (pieceMoveAnimator == null || !pieceMoveAnimator.isRunning())) {
                    PointF startPoint = mapPoint( fling.getStart().x, fling.getStart().y, c);
                    PointF endPoint = mapPoint( fling.getEnd().x, fling.getEnd().y, c);

                    // A fling counts only if its line, mapped into sign coordinates, crosses a
                    // side of the empty cell.
                    AcceptedDrawingRect adr = new AcceptedDrawingRect( getPieceBounds( emptyPiece, 0, 0));
                    AcceptedDrawingRect.Side intersected = adr.getIntersectedSide(new Multiline(startPoint.x, startPoint.y, endPoint.x, endPoint.y));
                    if( intersected != null) {
                        List<B15Piece> neighbours;
                        // The dominant velocity axis picks the piece that slides into the gap. For
                        // example, a fling to the right (positive velocityX) picks the gap's LEFT
                        // neighbour, which then moves right.
                        if( Math.abs(fling.getVelocityX()) > Math.abs(fling.getVelocityY())) {
                            neighbours = getNeighbours(emptyPiece, fling.getVelocityX() > 0 ? AcceptedDrawingRect.Side.LEFT : AcceptedDrawingRect.Side.RIGHT);
                        } else {
                            neighbours = getNeighbours(emptyPiece, fling.getVelocityY() > 0 ? AcceptedDrawingRect.Side.UP : AcceptedDrawingRect.Side.BOTTOM);
                        }
                        if( !neighbours.isEmpty()) {
                            // Each side has at most one neighbour, so the list has zero or one
                            // entry.
                            clickedPiece = neighbours.get(0);
                            Log.d( TAG, "Clicked piece: " + clickedPiece + " for fling: " + fling);
                            createAndStartMoveAnimation(400, null);
                        }
                    }
                }

                // NoteDisplayComponent
                if (noteDisplayComponent != null) {
                    noteDisplayComponent.process(c);

                    // The note stays on screen until its display has completed and a frame arrives
                    // with currentPositionChanged set. Only then is the next program step
                    // requested.
                    if (currentPositionChanged && noteDisplayComponent.isDisplayCompleted()) {
                        noteDisplayComponent.cancel( getHandler());
                        if (onNextStepInProgram != null) {
                            onNextStepInProgram.nextPlease();
                        }
                        noteDisplayComponent = null;
                    }
                }
            }
        } finally {
            if (c != null) {
                surfaceHolder.unlockCanvasAndPost(c);
            }
            currentPositionChanged = false;
        }
    }

    private void drawStencil( Canvas c) {
        c.save();

        Matrix matrix = getMatrix( c, null);

        c.setMatrix(matrix);

        // The whole sign is drawn in grey behind the pieces. It turns green only when every piece,
        // the gap included, is home.
        drawShapes( c, getSign().getShapeList(), emptyPiece.isOnRightPos() && isCompleted() ? rightPositionPaint : stencilPaint);

        c.restore();
    }

    private void shuffle () {
        // The first shuffle step may pick any neighbour of the gap.
        List<B15Piece> neighbours = getNeighbours(emptyPiece, null);
        clickedPiece = neighbours.get(random.nextInt(neighbours.size()));

        HistoryAnimator.OnNewHistoryValueListener<Integer> historyListener = new HistoryAnimator.OnNewHistoryValueListener<Integer>() {
            @Override
            public void onNewHistoryValueAdded( Integer integer) {
                // Runs for each new integer value that drawPieces records in the animator's
                // history. Each whole step of the animated value therefore swaps one piece into
                // the gap.
                swap();
                List<B15Piece> neighbours = getNeighbours(emptyPiece, null);
                Log.d( TAG, "Total " + neighbours.size() + " neighbours found for " + emptyPiece + ": " + neighbours);
                // Drops the piece just moved so the next step never slides it straight back. On
                // the smallest, 2 by 2 grid every cell has two neighbours, so one candidate
                // remains.
                neighbours.remove( clickedPiece);
                clickedPiece = neighbours.get( random.nextInt( neighbours.size()));
                movedPiece = clickedPiece;

                ++shuffleMovesCount;
            }
        };

        Animator.AnimatorListener animListener = new Animator.AnimatorListener () {
            @Override
            public void onAnimationStart (Animator animation) {
            }

            @Override
            public void onAnimationEnd (Animator animation) {
                checkCompleteness();
            }

            @Override
            public void onAnimationCancel (Animator animation) {
                checkCompleteness();
            }

            @Override
            public void onAnimationRepeat (Animator animation) {
            }

            // If the random walk happens to end solved, the step count is reset and a new shuffle
            // starts. moveCount is not reset here.
            void checkCompleteness () {
                if( isCompleted()) {
                    shuffleMovesCount = 0;
                    shuffle();
                }
            }
        };

        // The number of steps lies in [n, 3n) for n cells. For a 2 by 2 grid that is 4 plus 0 to
        // 7, so 4 to 11 steps spread over 3000 ms.
        pieceMoveAnimator = createMoveAnimation( 3000, animListener, cols * rows + random.nextInt( cols * rows * 2));
        pieceMoveAnimator.setOnNewHistoryValueListener( historyListener);

        // start() runs on the handler's thread instead of the drawing thread, so the animator's
        // callbacks are delivered there.
        handler.post( new Runnable () {
            @Override
            public void run () {
                pieceMoveAnimator.start();
            }
        });

        // Set at once, so frames drawn before the posted start do not shuffle again.
        shuffled = true;
    }

    private HistoryAnimator<Integer> createMoveAnimation(long time, Animator.AnimatorListener listener, final int repeat) {
        HistoryAnimator<Integer> pieceMoveAnimator = new HistoryAnimator<Integer>();
        // The animated value runs from 0 to repeat. Its integer part counts completed steps and
        // its fraction is the slide progress of the current step.
        pieceMoveAnimator.setFloatValues( 0f, repeat);

        pieceMoveAnimator.setDuration( time);
        pieceMoveAnimator.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart (Animator animation) {
                // movedPiece is taken from clickedPiece at start, so callers must set clickedPiece
                // before the animator starts.
                movedPiece = clickedPiece;

                Log.d( TAG, "Starting move of " + movedPiece);
            }

            @Override
            public void onAnimationEnd (Animator animation) {
                onSwap();
            }

            @Override
            public void onAnimationCancel (Animator animation) {
                onSwap();
            }

            @Override
            public void onAnimationRepeat (Animator animation) {
            }

            void onSwap() {
                // repeat == 1 marks a player move, which swaps here. A shuffle has already swapped
                // each step in its history listener, so here it only clears the moving piece.
                if( repeat == 1)
                    swap();
                else
                    movedPiece = null;

                // Clearing the fling prevents the same gesture from starting another move on the
                // next frame.
                fling = null;

                ++moveCount;

                if( repeat == 1) {
                    if( isCompleted()) {
                        // When the puzzle is solved, the chime plays first, then the sign's
                        // letter, and only after both finish is the score computed and shown.
                        bookvaMediaPlayer.playMagicChime(new OnPlayCompletionListener() {
                            @Override
                            public void onCompletion() {
                                bookvaMediaPlayer.playLetter(getSign().getCharCode(), module.getLocale(),
                                        new OnPlayCompletionListener() {
                                    @Override
                                    public void onCompletion() {
                                        // Score compares player moves with shuffle moves: 10
                                        // shuffle steps and 15 moves gives 1 - 5/15 = 0.67; fewer
                                        // moves than the shuffle would exceed 1, hence the clamp.
                                        float note = 1 - ((float) moveCount - shuffleMovesCount) / moveCount;
                                        Log.d(TAG, "Note: " + note + ", moveCount: " + moveCount + ", shuffleMovesCount: " + shuffleMovesCount);
                                        if (note > 1)
                                            note = 1;
                                        // Stored as a whole percentage, so a note of 0.67 is
                                        // recorded as 67.
                                        levelProgress.addTry(Math.round(note * 100));
                                        noteDisplayComponent = new NoteDisplayComponent();
                                        noteDisplayComponent.start(note, getHandler());
                                    }
                                });
                            }
                        });
                    } else {
                        // A move that does not solve the puzzle only plays a knock.
                        bookvaMediaPlayer.playKnock( null);
                    }
                }
            }
        });

        if( listener != null)
            pieceMoveAnimator.addListener( listener);

        return pieceMoveAnimator;
    }

    private void swap () {
        // Fresh Point copies are used so the two pieces never share a mutable position object.
        Point p = movedPiece.pos;
        movedPiece.pos = new Point( emptyPiece.pos.x, emptyPiece.pos.y);
        emptyPiece.pos = new Point(p.x, p.y);

        Log.d( TAG, "End move " + movedPiece + ", empty: " + emptyPiece);
        movedPiece = null;

        // Requests a redraw and lets the note check in doRun see the change.
        currentPositionChanged = true;
    }

    private void createAndStartMoveAnimation( long time, Animator.AnimatorListener listener) {
        // A single step from 0 to 1: the piece slides for the given time and swaps at the end.
        pieceMoveAnimator = createMoveAnimation( time, listener, 1);

        handler.post( new Runnable () {
            @Override
            public void run () {
                pieceMoveAnimator.start();
            }
        });
    }

    @Override
    public void setCurrentPosition(android.graphics.PointF currentPoint, int action) {
        super.setCurrentPosition(currentPoint, action);
    }

    private void drawSeparator(Canvas c) {
        for( int i = 0; i <= cols; ++i) {
            c.drawLine(i * pieceDimX, 0, i * pieceDimX, SignDrawUtils.MAX_HEIGHT, separatorPaint);
        }

        for( int i = 0; i <= rows; ++i) {
            c.drawLine(0, i * pieceDimY, SignDrawUtils.MAX_WIDTH, i * pieceDimY, separatorPaint);
        }
    }

    private void
    drawPieces (Canvas c) {
        // movedPiece is read once so the whole frame uses one value while animator callbacks may
        // clear it.
        B15Piece m = movedPiece;

        for( int i = 0; i < pieces.size(); ++i) {
            B15Piece piece = pieces.get(i);

            if( !piece.empty) {
                // The piece is matched by position, so the tile currently at movedPiece's cell is
                // the one drawn offset. The empty piece is skipped, which leaves the gap blank.
                if( m != null && piece.pos.equals( m.pos)
                    && pieceMoveAnimator != null && pieceMoveAnimator.isRunning()) {
                    float v = (Float) pieceMoveAnimator.getAnimatedValue();
                    // Recording the integer part here drives the shuffle's history listener, one
                    // swap per new step.
                    pieceMoveAnimator.addHistory((int) v);
                    v -= (int) v;
                    // The offset is the slide fraction times the distance toward the gap. For
                    // example, a value of 2.25 gives a fraction of 0.25, so a piece at (0,1)
                    // moving to a gap at (1,1) is drawn a quarter cell to the right.
                    PointF p = new PointF(pieceDimX * v * (emptyPiece.pos.x - m.pos.x),
                            pieceDimY * v * (emptyPiece.pos.y - m.pos.y));
                    drawPiece( c, piece, p);

                } else {
                    drawPiece(c, piece, null);
                }
            }
        }
    }

    private void drawPiece (Canvas c, B15Piece piece, PointF offset) {
        float offSetX = offset != null ? offset.x : 0;
        float offSetY = offset != null ? offset.y : 0;

        c.save();

        RectF bounds = getPieceBoundsAndroid(piece, offSetX, offSetY);
        // The cell is shrunk by SHRINK_PADDING before clipping, so a separator shows between
        // neighbouring tiles.
        bounds = shrinkPreserve( bounds, SHRINK_PADDING);

        // Clipping to the cell keeps the full-size sign drawn below visible only inside this tile,
        // over a white fill.
        c.clipRect( bounds);
        c.drawARGB( 255, 255, 255, 255);
        drawPieceBounds( bounds, c);

        PointF pos = new PointF(pieceDimX * piece.pos.x + offSetX - OUTER_CPAD, pieceDimY * piece.pos.y + offSetY - OUTER_CPAD);
        PointF rightPos = new PointF(pieceDimX * piece.rightPos.x - OUTER_CPAD, pieceDimY * piece.rightPos.y - OUTER_CPAD);
        PointF localPos = unmapPoint( pos.x, pos.y, c);
        PointF localRightPos = unmapPoint( rightPos.x, rightPos.y, c);

        // The difference between the current cell and the home cell, in the units unmapPoint
        // returns, shifts the whole sign. Each tile therefore shows the slice of the drawing that
        // belongs to its home cell. For example, a tile whose home is (0,0) but which now sits at
        // (1,0) shows the left slice of the sign in the right cell.
        PointF postTranslate = localPos.minus( localRightPos);

        Matrix m = getMatrix( c, postTranslate);
        c.setMatrix( m);

        drawOvalBkg( c);

        // The outline stroke is drawn first and the line on top of it, and the line turns green
        // once this tile is home.
        drawShapes( c, getSign().getShapeList(), outerLinePaint);
        drawShapes( c, getSign().getShapeList(), piece.isOnRightPos() ? rightPositionPaint : linePaint);

        c.restore();
    }

    private void drawOvalBkg (Canvas c) {
        // Draws 31 concentric ellipses centred on the sign. Each step moves every edge inward by a
        // sixteenth of the sign's size, starting a full sign size beyond each side.
        int count = 16;
        float dX = SignDrawUtils.MAX_WIDTH / count;
        float dY = SignDrawUtils.MAX_HEIGHT / count;

        for( int i = -count; i < count - 1; ++i) {
            drawOvalWorkaround( c, new RectF( i * dX, i * dY, SignDrawUtils.MAX_WIDTH - i * dX, SignDrawUtils.MAX_HEIGHT - i * dY), ovalBkg);
        }
    }

    private boolean isCompleted() {
        // The empty piece is also in the list, so the gap must be back on its home cell too.
        for( B15Piece p : pieces) {
            if( !p.isOnRightPos())
                return false;
        }
        return true;
    }

    private Matrix getMatrix (Canvas c, PointF postTranslate) {
        // Maps the sign onto the whole canvas and optionally shifts the result by postTranslate,
        // which drawPiece uses to move each slice.
        return SignDrawUtils.getSignTransformationMatrix(new RectF(0, 0, c.getWidth(), c.getHeight()), 0.2f,
                        postTranslate);
    }

    private void drawPieceBounds (RectF pieceBounds, Canvas c) {
        c.drawRect( pieceBounds.left, pieceBounds.top, pieceBounds.right, pieceBounds.bottom, separatorPaint);
    }

    private RectF getPieceBoundsAndroid( B15Piece piece, float offSetX, float offSetY) {
        eu.fenteno.mw.shapes.RectF bounds = getPieceBounds( piece, offSetX, offSetY);
        return new RectF( bounds.leftTop.x, bounds.leftTop.y,
                bounds.rightBottom.x, bounds.rightBottom.y);
    }

    private eu.fenteno.mw.shapes.RectF getPieceBounds( B15Piece piece, float offSetX, float offSetY) {
        // Cell rectangle in sign units, shifted by the slide offset. For example, with 2 columns a
        // piece at column 1 spans from half the sign width to the full width.
        return new eu.fenteno.mw.shapes.RectF(piece.pos.x * pieceDimX - OUTER_CPAD + offSetX,
                piece.pos.y * pieceDimY - OUTER_CPAD + offSetY,
                (piece.pos.x + 1) * pieceDimX - OUTER_CPAD + offSetX,
                (piece.pos.y + 1) * pieceDimY - OUTER_CPAD  + offSetY);
    }

    public void setCols (int cols) {
        this.cols = cols;
        // With OUTER_CPAD at zero this is the sign width divided by cols. Only the size changes
        // here; the pieces are rebuilt by the next init or reset.
        pieceDimX = (SignDrawUtils.MAX_WIDTH + (cols - 1) * 2 * OUTER_CPAD) / cols;
    }

    public void setRows (int rows) {
        this.rows = rows;
        pieceDimY = (SignDrawUtils.MAX_HEIGHT + (rows - 1) * 2 * OUTER_CPAD) / rows;
    }

    @Override
    protected void init () {
        super.init();
        // Pieces are built from the current cols and rows, so the grid must be set before this
        // runs.
        makePieces();
    }

    @Override
    public void reset () {
        super.reset();

        // Clearing shuffled makes the next frame shuffle the freshly built, solved grid, and
        // redrawRequired forces that frame to be drawn.
        shuffled = false;
        makePieces();
        redrawRequired = true;
    }

    private void makePieces () {
        pieces = new ArrayList<B15Piece>();

        // Cells are numbered column by column as rows * col + row. For example, with 3 rows the
        // index 4 is column 1, row 1.
        int emptyPieceId = random.nextInt( cols * rows);
        for( int i = 0; i < cols; ++i) {
            for( int j = 0; j < rows; ++j) {
                B15Piece p = new B15Piece( i, j);
                // Every piece starts on its home cell, so the puzzle stays solved until the
                // shuffle runs.
                if( rows * i + j == emptyPieceId) {
                    emptyPiece = p;
                    p.empty = true;
                }
                pieces.add( p);
            }
        }
    }

    private B15Piece getClickedPiece( PointF point) {
        // Returns the first piece whose current cell, in sign units, contains the point, or null
        // if none does.
        for( int i = 0; i < pieces.size(); ++i) {
            B15Piece p = pieces.get(i);
            eu.fenteno.mw.shapes.RectF r = new eu.fenteno.mw.shapes.RectF(pieceDimX * p.pos.x,
                    pieceDimY * p.pos.y,
                    pieceDimX * (p.pos.x + 1),
                    pieceDimY * (p.pos.y + 1));
            if( r.contains( point))
                return p;
        }
        return null;
    }

    /**
     * With side null, returns up to four orthogonal neighbours. Otherwise it returns only the one
     * on that side, where LEFT means x - 1 and UP means y - 1. Cells outside the grid are never
     * included. The result follows the order of pieces, not the order of sides.
     */
    private List<B15Piece> getNeighbours( B15Piece piece, AcceptedDrawingRect.Side side) {
        List<B15Piece> ret = new ArrayList<B15Piece>( 4);
        List<Point> neighbourPositions = new ArrayList<Point>( 4);
        if( piece.pos.x > 0 && (side == null || side == AcceptedDrawingRect.Side.LEFT))
            neighbourPositions.add( new Point( piece.pos.x - 1, piece.pos.y));
        if( piece.pos.x < cols - 1 && (side == null || side == AcceptedDrawingRect.Side.RIGHT))
            neighbourPositions.add( new Point( piece.pos.x + 1, piece.pos.y));
        if( piece.pos.y > 0 && (side == null || side == AcceptedDrawingRect.Side.UP))
            neighbourPositions.add( new Point( piece.pos.x, piece.pos.y - 1));
        if( piece.pos.y < rows - 1  && (side == null || side == AcceptedDrawingRect.Side.BOTTOM))
            neighbourPositions.add( new Point( piece.pos.x, piece.pos.y + 1));

        for( B15Piece ps : pieces) {
            for( Point p : neighbourPositions) {
                if( p.equals(ps.pos)) {
                    ret.add( ps);
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Stores only the first pointer's start and end points and the velocities. The drawing thread
     * acts on them in doRun. Returning true reports the gesture as handled.
     */
    public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        fling = new Fling( new android.graphics.PointF( e1.getX( 0), e1.getY( 0)),
                new android.graphics.PointF( e2.getX(0), e2.getY(0)), velocityX, velocityY);
        return true;
    }

    /**
     * Holder for one fling gesture, written by onFling and read by doRun.
     */
    private class Fling {
        private android.graphics.PointF start;
        private android.graphics.PointF end;
        private float velocityX;
        private float velocityY;

        public Fling (android.graphics.PointF start, android.graphics.PointF end, float velocityX, float velocityY) {
            this.start = start;
            this.end = end;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
        }

        public android.graphics.PointF getEnd () {
            return end;
        }

        public android.graphics.PointF getStart () {
            return start;
        }

        public float getVelocityX () {
            return velocityX;
        }

        public float getVelocityY () {
            return velocityY;
        }
    }
}
