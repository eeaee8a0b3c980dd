/*
 * Guides the user through a sign by taps. The sign's shapes are shown as a stencil, and each tap
 * near the hint point grows the drawing along the matching sign shape by a fixed length or angle.
 * getHint compares the last drawn shape with the sign shape at the same index. It works out the
 * remaining piece or the next shape to draw, and snaps a finished shape to the sign exactly. start
 * seeds the first hint, and processDrawPosition applies one tap. When no hint is left,
 * onDrawingCompleted plays a chime and returns to SHOW_EXERCISE a second later.
 */
package eu.fenteno.bookva3.drawview.states;

import android.graphics.Canvas;
import android.graphics.Paint;

import eu.fenteno.bookva3.drawview.util.PointEvent;
import eu.fenteno.mogulib2.sound.OnPlayCompletionListener;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.analyze.detail.CompletedSign;
import eu.fenteno.mw.analyze.detail.DrawingHint;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleDrawingDrawState extends AbstractDrawingDrawState<SimpleDrawingDrawState.InternalHint> {

    private static final String TAG = "SimpleDrawingDrawState";

    /**
     * Largest distance, in the coordinates mapPoint returns, at which a tap counts as hitting the
     * hint point; it is also the length a line grows per tap.
     */
    private static final float TOUCH_RADIUS = 0.15f;
    /**
     * Sweep added to an arc for each accepted tap.
     */
    private static final float TOUCH_ANGLE = 17.188734f;
    private Paint stencilPaint;

    public SimpleDrawingDrawState(DrawViewContext drawViewContext) {
        super(drawViewContext);
    }

    @Override
    public void start() {
        super.start();
        drawViewContext.setDrawingHint(getHint());
    }

    @Override
    public void process(Canvas c) {
        InternalHint drawingHint = (InternalHint) drawViewContext.getDrawingHint();

        // The hint animation fires once, only after startHintingTime has passed and while nothing
        // is drawn yet; setting it to -1 keeps it from firing again.
        if (startHintingTime > 0 && System.currentTimeMillis() > startHintingTime && drawingHint != null &&
                drawViewContext.getShapeList().getShapeList().isEmpty() &&
                (drawingHintAnimator == null || !drawingHintAnimator.isRunning())) {
            animateDrawingHint(drawingHint);
            startHintingTime = -1;
        }

        // The stencil is painted first, and super.process runs last, so what it paints lies on top
        // of the stencil and the hint.
        drawViewContext.drawShapes(c, drawViewContext.getSignsToDraw().get(0).getShapeList(), stencilPaint);

        if (drawingHintAnimator != null && drawingHintAnimator.isRunning() && drawViewContext.getDrawingHint() != null) {
            drawTheHint(c, (Float) drawingHintAnimator.getAnimatedValue(), drawViewContext.getDrawingHint());
        }

        super.process(c);
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        stencilPaint = AbstractDrawState.createStencilPaint(linePaint, drawViewContext);
    }

    @Override
    public void processDrawPosition(Canvas c, PointEvent drawPosition) {
        // Recomputing the hint also snaps a just-finished last shape to its sign shape, before the
        // tap is tested.
        InternalHint hint = getHint();
        Log.d(TAG, "Calculated hint: " + hint);

        if (hint != null) {
            PointF p = drawViewContext.mapPoint(drawPosition.getPoint(), c);
            float v = PointUtils.calculateDistance(p, hint.lastPoint);
            Log.d(TAG, "Distance from hint last point: " + v);

            // A tap counts only within TOUCH_RADIUS of lastPoint, which is the end of the partly
            // drawn shape or the start of the next sign shape.
            if (v < TOUCH_RADIUS) {
                for (ComparableShape hintShape : hint.hint) {
                    CompositeShape<Line> continuation;

                    if (hintShape instanceof Multiline) {
                        Multiline mline = (Multiline) hintShape;

                        // A remaining piece shorter than one step is taken whole, which completes
                        // the line; a longer one is handed to cutOrExtendLine with one step.
                        if (mline.getLength() < TOUCH_RADIUS) {
                            continuation = mline;
                        } else {
                            continuation = ShapeUtils.cutOrExtendLine(mline, TOUCH_RADIUS);
                        }

                        // A partly drawn line is rebuilt as a single straight segment from its
                        // original start to the new end, so repeated taps don't pile up segments.
                        if (hint.currentDrawedShape != null) {
                            Log.d(TAG, "Add continuation " + continuation + " to existing shape " + hint.currentDrawedShape);
                            Multiline currentMline = (Multiline) hint.currentDrawedShape;
                            PointF start = currentMline.getStart();
                            currentMline.getShapes().clear();
                            currentMline.addShape(new Line(start, continuation.getEnd()));
                        } else {
                            Log.d(TAG, "Add continuation " + continuation + " as new shape");
                            drawViewContext.getShapeList().addShape(continuation);
                        }

                        Log.d(TAG, "Shapes new: " + drawViewContext.getShapeList().toVerboseString());
                    } else {
                        // An arc already being drawn gets TOUCH_ANGLE more sweep in place; a new
                        // arc starts as the sign arc cut to that angle.
                        Arc arcContinuation = ShapeUtils.cutArc((Arc) hintShape, TOUCH_ANGLE);

                        if (hint.currentDrawedShape != null) {
                            ShapeUtils.addSweepAngle((Arc) hint.currentDrawedShape, TOUCH_ANGLE);
                            Log.d(TAG, "Add continuation to existing shape, new arc: " + hint.currentDrawedShape);
                        } else {
                            Log.d(TAG, "Add continuation " + arcContinuation + " as new shape");
                            drawViewContext.getShapeList().addShape(arcContinuation);
                        }
                    }
                }
            }
        }

        // The hint animated and stored here is the one computed at the start of this call.
        animateDrawingHint(hint);
        drawViewContext.setDrawingHint(hint);
    }

    /**
     * Returns null once every sign shape is drawn and the last one counts as finished. It may
     * change the shape list, because a finished last shape is replaced by its sign shape.
     */
    private InternalHint getHint() {
        List<ComparableShape> shapeList = drawViewContext.getShapeList().getShapeList();
        List<ComparableShape> signList = drawViewContext.getSignsToDraw().get(0).getShapeList();
        PointF lastPoint = null;
        List<ComparableShape> hint = new ArrayList<>(1);
        ComparableShape currentDrawedShape = null;

        if (shapeList.size() > 0) {
            int idx = shapeList.size() - 1;
            ComparableShape signShape = signList.get(idx);
            boolean startWithNew;

            // the last drawn shape counts as finished once it matches its sign shape
            if (signShape instanceof Arc) {
                final float sDrawn = ((Arc) shapeList.get(idx)).sweepAngle;
                final float sSign = ((Arc) signShape).sweepAngle;
                // With a sign sweep of 90, a drawn sweep of 89.97 is within 0.05 and counts as
                // finished, as does 95, while 85 does not.
                startWithNew = Math.abs(sDrawn) > Math.abs(sSign) ||
                        PointUtils.floatsEqual(sDrawn, sSign, 0.05f);
            } else {
                startWithNew = PointUtils.floatsEqual(shapeList.get(idx), signShape);
            }

            if (!startWithNew) {
                lastPoint = shapeList.get(idx).getEnd();

                if (signShape instanceof Multiline) {
                    // The rest of a line is a straight two-point multiline from the drawn end to
                    // the sign shape's end.
                    hint.add(new Multiline(new PointF[]{lastPoint, signShape.getEnd()}));
                } else {
                    Arc shapeArc = (Arc) shapeList.get(idx);
                    // The remaining arc starts where the drawn one ends and sweeps the rest on the
                    // same bounds; a drawn start of 0 and sweep of 30 against a sign sweep of 90
                    // gives start 30, sweep 60.
                    hint.add(new Arc(shapeArc.startAngle + shapeArc.sweepAngle, ((Arc) signShape).sweepAngle - shapeArc.sweepAngle, shapeArc.bounds));
                }

                currentDrawedShape = shapeList.get(idx);
            } else {
                // The finished shape is swapped for the exact sign shape, so small differences do
                // not carry into later comparisons.
                shapeList.set(idx, signShape);
            }
        }

        InternalHint internalHint;

        // A new sign shape is offered only when nothing is left of the current one and not all are
        // drawn; with 3 sign shapes and 1 drawn, index 1 is next and its start becomes the tap
        // target.
        if (hint.isEmpty() && shapeList.size() != signList.size()) {
            ComparableShape nextShape = signList.get(shapeList.size());
            lastPoint = nextShape.getStart();
            hint.add(nextShape);
            internalHint = new InternalHint(hint, lastPoint, currentDrawedShape);

            // addNextConnected is called only when another shape follows the next one, so index
            // shapeList.size() + 1 is in range.
            if (shapeList.size() < signList.size() - 1) {
                addNextConnected(signList.get(shapeList.size() + 1), nextShape, internalHint);
            }
        } else if (!hint.isEmpty()) {
            internalHint = new InternalHint(hint, lastPoint, currentDrawedShape);
        } else {
            internalHint = null;
        }

        return internalHint;
    }

    @Override
    protected void onDrawingCompleted(InternalHint drawingHint) {
        // Completion means no hint is left, and it is acted on only while this state is still the
        // current one.
        if ((drawingHint == null || drawingHint.hint == null) && drawViewContext.getCurrentState().getState() == getState()) {
            drawViewContext.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawViewContext.eraseShapes();
                    drawViewContext.onChange(State.SHOW_EXERCISE);
                }
            }, 1000L);

            drawViewContext.getBookvaMediaPlayer().playMagicChime(new OnPlayCompletionListener() {
                @Override
                public void onCompletion() {
                }
            });
        }
    }

    @Override
    public State getState() {
        return State.DRAWING_SIMPLE;
    }

    /**
     * DrawingHint holding the shapes still to draw, the point a tap must land near, and the drawn
     * shape being extended, which is null when a new shape starts. Only getShapes and addShape
     * touch the hint list; the other methods return zero or an empty list, and animateToAdjust
     * does nothing.
     */
    class InternalHint implements DrawingHint {
        List<ComparableShape> hint;
        PointF lastPoint;
        ComparableShape currentDrawedShape;

        public InternalHint(List<ComparableShape> hint, PointF lastPoint, ComparableShape currentDrawedShape) {
            this.hint = hint;
            this.lastPoint = lastPoint;
            this.currentDrawedShape = currentDrawedShape;
        }

        @Override
        public void animateToAdjust(float animatedValue, Sign signClone) {

        }

        @Override
        public float getSimilarityNote() {
            return 0;
        }

        @Override
        public List<CompletedSign.Endpoint> getEndpointsToAdjust() {
            return Collections.emptyList();
        }

        @Override
        public float getTotalEndpointDiff() {
            return 0;
        }

        @Override
        public List<ComparableShape> getShapes(CompletedSign.CompletionType... completionTypes) {
            // The completion types are ignored, and the hint list object itself is returned.
            return hint;
        }

        @Override
        public void addShape(ComparableShape shape, CompletedSign.CompletionType completionType, ComparableShape shape1, ComparableShape shape2) {
            hint.add(shape);
        }

        @Override
        public String toString() {
            return "InternalHint{" +
                    "currentDrawedShape=" + currentDrawedShape +
                    ", lastPoint=" + lastPoint +
                    ", hint=" + hint +
                    '}';
        }
    }
}
