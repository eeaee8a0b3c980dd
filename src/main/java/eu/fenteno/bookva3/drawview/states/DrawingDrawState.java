/*
 * Runs a tracing exercise on a canvas: pointer events grow the current stroke as a Multiline that
 * joins the drawn sign as soon as it is created, with touch points snapped to nearby shapes. On
 * release, a stroke shorter than 0.05 is dropped; otherwise it is either replaced by a matching
 * suggestion from the current CompletedSign hint or straightened into line or arc variants, with
 * signDetailComparer picking the best one before it is glued to existing shapes and stored in the
 * sign. A new hint is then computed with signDetailComparer.suggest and rejected strokes are
 * removed. After repeated misses or a poor hint, the state stops hinting and just records strokes.
 * start() counts the target's arcs, which straightening reads, and seeds the first suggestions,
 * while process() animates the hint on every frame.
 */
package eu.fenteno.bookva3.drawview.states;

import android.graphics.Canvas;
import android.view.MotionEvent;

import eu.fenteno.bookva3.drawview.util.GlueData;
import eu.fenteno.bookva3.drawview.util.PointEvent;
import eu.fenteno.bookva3.util.popuphint.PopupHintHelper;
import eu.fenteno.mogulib2.sound.OnPlayCompletionListener;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.analyze.ArcApproximation;
import eu.fenteno.mw.analyze.CompareDetailsResult;
import eu.fenteno.mw.analyze.ShapeCompare;
import eu.fenteno.mw.analyze.detail.CompletedSign;
import eu.fenteno.mw.analyze.detail.CompletedSign.CompletionType;
import eu.fenteno.mw.analyze.detail.DrawingHint;
import eu.fenteno.mw.analyze.util.CompareMaxTimeExceededException;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Drawing state whose hints are CompletedSign objects; the fields below carry per-stroke glue data
 * and per-exercise arc and failure counters across calls.
 */
public class DrawingDrawState extends AbstractDrawingDrawState<CompletedSign> {
	/**
	 * Distance within which a finished stroke's ends glue to existing shapes; it is also passed as
	 * a tolerance when testing whether a stroke matches a suggestion.
	 */
	private static final float GLUE_DISTANCE = 0.2f;
	/**
	 * Tighter snapping distance applied to individual touch-down and touch-up points while
	 * drawing.
	 */
	private static final float GLUE_DISTANCE_IMMEDIATELY = 0.15f;
	private static final String TAG = "DrawingDrawState";
	/**
	 * When arcs are expected and the variant list already holds this many entries, straighten adds
	 * the raw stroke instead of a straightened one.
	 */
	private static final int MAX_DESEGMENTED_COUNT = 5;
	/**
	 * compareLines score below which a stroke glued at an end of an existing line counts as
	 * continuing it, so the two merge into one longer line.
	 */
	private static final float MAX_RETAIN_DIR_COMPARE = 10.0f;
	/**
	 * If a straightened line's end x (or y) coordinates differ by less than this, the line is
	 * snapped exactly vertical (or horizontal).
	 */
	private static final float MAX_RIGHT_ANGLE_DIFF = 0.07f;
	/**
	 * compareLines score below which a desegmented piece is replaced by its straight chord.
	 */
	private static final float MAX_LINE_COMPARE = 20.0f;
	
	public DrawingDrawState(DrawViewContext drawViewContext) {
		super(drawViewContext);
		initPaints();
	}

	/**
	 * On each frame, after the base drawing, starts the hint animation once its start time has
	 * passed, as long as a hint exists and nothing has been drawn yet. While the animator runs, it
	 * paints the hint at the animator's current fraction.
	 */
	@Override
	public void process(Canvas c) {
		super.process(c);
		CompletedSign drawingHint = (CompletedSign) drawViewContext.getDrawingHint();
		if(startHintingTime > 0 && System.currentTimeMillis() > startHintingTime && drawingHint != null && drawViewContext.getShapeList().getShapeList().isEmpty()) {
			if(drawingHintAnimator == null || !drawingHintAnimator.isRunning()) {
				animateDrawingHint(drawingHint);
				// Setting -1 keeps the first condition false, so the delayed animation is not
				// started again on later frames.
				startHintingTime = -1;
			}
		}
		if(drawingHintAnimator != null && drawingHintAnimator.isRunning() && drawingHint != null)
			drawTheHint(c, (Float) drawingHintAnimator.getAnimatedValue(), drawingHint);
	}
	
	/**
	 * Fits arcs to a raw stroke in straighten.
	 */
	private ArcApproximation arcApproximation = new ArcApproximation();
	/**
	 * Arcs of the target still undrawn, refreshed from each hint's DRAWN and CURRENT shapes; a
	 * single-arc fit is accepted outright only while this is above zero.
	 */
	private int arcsToDrawRemain = 0;
	/**
	 * Number of arcs in the first sign to draw, set in start(); zero disables arc fitting unless
	 * the target or the reference suggestion is itself an arc.
	 */
	private int arcsInSignToDraw=0;
	/**
	 * Counts consecutive strokes whose hint had no current match; a matching stroke resets it, and
	 * its third consecutive increment stops hinting.
	 */
	private int consequentFailCount = 0;
	/**
	 * Once true, strokes are kept as drawn with no straightening, suggestion matching or hint
	 * calculation, and onDrawingCompleted does nothing.
	 */
	private boolean dontHintAnymore = false;

	@Override
	protected void onDrawingCompleted(CompletedSign drawingHint) {
		if(dontHintAnymore) return;
		
		if(drawingHint == null || drawingHint.getCompletions(CompletionType.SUGGESTION, CompletionType.CURRENT_SUGGESTION).isEmpty()){
			drawViewContext.getBookvaMediaPlayer().playMagicChime(new OnPlayCompletionListener() {
						@Override
						public void onCompletion() {
							drawViewContext.onChange(DrawState.State.SOLUTION_DISPLAYED);
						}
					});
		}
	}
	
	/**
	 * Glue result for the current stroke: set by processShape when a touch point snaps to a shape,
	 * otherwise filled by glueCurrentShapeToExisting on release; it is cleared after every release
	 * so it never carries over to the next stroke.
	 */
	private GlueData glueData = null;

	@Override
	public void processDrawPosition(Canvas c, PointEvent drawPosition) {
		if(drawPosition.getAction() == MotionEvent.ACTION_DOWN || drawPosition.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
			processShape(drawPosition, c, true);
		} else if(drawPosition.getAction() == MotionEvent.ACTION_UP || drawPosition.getAction() == MotionEvent.ACTION_CANCEL || drawPosition.getAction() == MotionEvent.ACTION_POINTER_UP) {
			// The release point is snapped as well, which overwrites glueData with the result for
			// this point, possibly null.
			processShape(drawPosition, c, true);

			float length = drawViewContext.getCurrentShape().getLength();
			// A stroke shorter than 0.05 is discarded; because processShape already put it into
			// the sign, it has to be taken out again here.
			if(length < 0.05f){
				Log.d(TAG, "Ignore shape with the length " + length);
				drawViewContext.getShapeList().getShapeList().remove(drawViewContext.getCurrentShape());
				drawViewContext.setCurrentShape(null);
				glueData = null;
				return;
			}
			
			// After hinting has been given up, the raw stroke is simply added to the sign and no
			// hint is computed.
			if(dontHintAnymore){
				drawViewContext.getShapeList().addShape(drawViewContext.getCurrentShape());
			} else {
				Multiline currentShape = drawViewContext.getCurrentShape();
				CompletedSign drawingHint = (CompletedSign) drawViewContext.getDrawingHint();
				
				boolean straightenLine = true;
				// Collects the straightened shapes added for this stroke so they can be taken out
				// again if the new hint matches none of them.
				List<ComparableShape> addedShapes = new ArrayList<ComparableShape>();
				if(currentShape != null && !currentShape.getShapes().isEmpty()) {
					
					// Ends up holding the matched suggestion or, when none matched, the last one
					// compared; straighten uses it as the reference shape for arc fitting. It
					// stays null when there are no suggestions.
					ComparableShape suggestionToTakenOver = null;
						
					boolean suggestionDrawn = false;
					if(drawingHint != null) {
						List<ComparableShape> allCurrentSuggestions = drawingHint.getShapes(CompletionType.CURRENT_SUGGESTION, CompletionType.SUGGESTION);
						if(!allCurrentSuggestions.isEmpty()) {
							//check if user drew one of the suggestions
							for(int i=0; i<allCurrentSuggestions.size(); i++) {
								ComparableShape shape2compare = allCurrentSuggestions.get(i);
								suggestionToTakenOver = shape2compare;
								// The first suggestion that compareSegments accepts wins, and the
								// loop stops there.
								suggestionDrawn = shapeAnalyzer.compareSegments(shape2compare, currentShape, 30, GLUE_DISTANCE);
								Log.d(TAG, "Suggestion drawn compare: " + shape2compare.toStringShort() + " and " + currentShape.toStringShort() + ": " + suggestionDrawn);
								if(suggestionDrawn) {
									
									CompletedSign.Completion completion = drawingHint.getCompletion(shape2compare);
									Log.d(TAG, "Suggestion must taken over: " + shape2compare.toStringShort() + ", completion: " + completion);
									
									// The raw stroke is replaced by the completion's finished
									// shape, and the partial shape it completes, if any, is
									// removed so both are not kept. addedShapes stays empty, so
									// the hint handling below takes its no-added-shapes branch.
									drawViewContext.getShapeList().getShapeList().remove(currentShape);
									if(completion.shape2complete != null) 
										drawViewContext.getShapeList().getShapeList().remove(completion.shape2complete);
									drawViewContext.getShapeList().getShapeList().add(completion.completed);
									break;
								} 
							}
						}
					}
					
					if(!suggestionDrawn) {
						List<ComparableShape> shapes2add = null;
						boolean leaveRawShapeToShow = false;
						if(straightenLine && !suggestionDrawn) {
							// straighten yields one variant, or two when both an arc fit (index 0)
							// and a straight-line version (index 1) exist.
							List<List<ComparableShape>> variantsToCompare = straighten(currentShape, suggestionToTakenOver);

							// Each variant is wrapped in a new Sign holding its shapes, and
							// compareDrawings returns the index that best fits the signs to draw;
							// on a timeout idx stays 0, so the arc variant is used.
							if(variantsToCompare.size() == 2) {
								List<Sign> possibleDrawings = new ArrayList<Sign>(2);
								for(List<ComparableShape> d : variantsToCompare) {
									Sign s = new Sign(drawViewContext.getShapeList());
									s.getShapeList().addAll(d);
									possibleDrawings.add(s);

								}
								int idx = 0;
								try {
									idx = signDetailComparer.compareDrawings(possibleDrawings, drawViewContext.getAllSignsToDraw().toArray(new Sign[drawViewContext.getAllSignsToDraw().size()]));
								} catch (CompareMaxTimeExceededException e) {
									Log.d(TAG, "Max compare time exceeded", e);
								}
								shapes2add = variantsToCompare.get(idx);
								if(Log.isLoggable(TAG, android.util.Log.DEBUG)) Log.d(TAG, "Choosing the " + shapes2add + " as the best variant");
							} else
								shapes2add = variantsToCompare.get(0);
							
							// If any arc in the chosen variant differs too much from the raw
							// stroke by compareSegmentsAreaLength, the raw stroke is shown instead
							// of that arc; the loop stops at the first such arc.
							if(anyShapesAnArc(shapes2add)){
								for(int i=0; i<shapes2add.size() && !leaveRawShapeToShow; i++) {
									leaveRawShapeToShow = leaveRawShapeToShow || (shapes2add.get(i) instanceof Arc && !shapeAnalyzer.compareSegmentsAreaLength(currentShape, shapes2add.get(i), 0.1f, 0.2f));
								}
							}
							
							Log.d(TAG, "Shape after straightening: " + shapes2add + ", leaveRawShapeToShow: " + leaveRawShapeToShow);
						} else { 
							shapes2add = new ArrayList<>();
							shapes2add.add(currentShape);
						}
						
						// The whole stroke is glued only when the release point did not snap;
						// glueCurrentShapeToExisting may replace entries of shapes2add with
						// shifted copies.
						if(glueData == null)
							glueData = glueCurrentShapeToExisting(shapes2add, drawViewContext.getShapeList());
						
						// True when the single new shape was replaced by an extension of the glued
						// shape; the glued shape is then removed below so the extension takes its
						// place.
						boolean glueContinuationDir = adjustContinuationDirection(shapes2add);
						
						Sign shapeList = drawViewContext.getShapeList();
						Log.d(TAG, "Sign before straightening: " + shapeList.toVerboseString());
						
						// The last shape is the raw stroke added when the stroke began; removing
						// it by index and then by equality takes it out before the straightened
						// shapes go in.
						if(!shapeList.getShapeList().isEmpty()){
							shapeList.removeShape(shapeList.getShapeList().size() - 1);
							shapeList.getShapeList().remove(currentShape);
							
							
							if(glueData != null && glueContinuationDir){
								Iterator<ComparableShape> shapeIterator = shapeList.getShapeList().iterator();
								// Iterator.remove avoids a ConcurrentModificationException and
								// drops every entry equal to the glued shape.
								while(shapeIterator.hasNext()){
									ComparableShape shape = shapeIterator.next();
									if(shape.equals(glueData.getGluedShape())){
										Log.d(TAG,"Removing glued shape " + glueData.getGluedShape().toStringShort());
										shapeIterator.remove();
									}
								}
							}
							
							int i=0;
							for(ComparableShape l : shapes2add) {
								// For an arc that should show its raw form, the raw shape is
								// recorded against the arc in getApproxim2RawShapes and drawn in
								// its place. When the first shape extends a glued Multiline, the
								// recorded raw shape is a copy of the stroke joined with the glued
								// shape.
								if(leaveRawShapeToShow && l instanceof Arc){
									ComparableShape originalShape = ((Arc)l).getOriginalShape();
									if(originalShape == null) originalShape = currentShape;
									
									if(glueData != null && glueContinuationDir && i==0){
										if(glueData.getGluedShape() instanceof Multiline) {			
											Multiline newOriginalShape = new Multiline((Multiline) originalShape);
											newOriginalShape.add((Multiline) glueData.getGluedShape());
											drawViewContext.getApproxim2RawShapes().put(l, newOriginalShape);
											
											drawViewContext.drawShape(c, newOriginalShape, linePaint);
										} else {
											drawViewContext.drawShape(c, l, linePaint);
										}
									} else {
										drawViewContext.getApproxim2RawShapes().put(l, originalShape);
										drawViewContext.drawShape(c, originalShape, linePaint);
									}
								} else {
									drawViewContext.drawShape(c, l, linePaint);
								}
								
								// Each shape goes into the sign and into addedShapes, and the sign
								// is passed to saveShapeImages under the tag "straight" together
								// with the raw stroke.
								shapeList.addShape(l);
								addedShapes.add(l);
								drawViewContext.saveShapeImages("straight", shapeList.getShapeList(), Collections.nCopies(1, currentShape));
								i++;
							}
						}
						Log.d(TAG, "Sign after straightening: "  + shapeList.toVerboseString());
					}
				}
				
				
				// The accepted drawing area is set from the canvas once, on the first stroke that
				// reaches this point.
				if(signDetailComparer.getAcceptedDrawingArea() == null)
					setAcceptedDrawingArea(c);
				
				Sign shapeList = drawViewContext.getShapeList();
				Log.d(TAG, "Calculate hint for sign: " + shapeList.toVerboseString());
				
				// The hint is recomputed for the updated sign; a timeout gives null.
				drawingHint = calculateHint(shapeList);
				
				// When straightened shapes were added, the new hint must contain a current match
				// for them, otherwise the stroke is rejected.
				if(drawingHint != null && !addedShapes.isEmpty()) {
					// there is a hint but the current shape is not part of it
					boolean allMissing = drawingHint.getCurrentMatch() == null;
					// All added shapes are removed again and counted as a miss. The first two
					// consecutive misses play the fail sound and recompute the hint without them,
					// and the third ends hinting with the long fail sound and no hint: after a
					// match, misses count 1, 2, then 3 > 2.
					if(allMissing) {
						Log.d(TAG, "All added shapes are missing matches in hint " + drawingHint);
						
						drawViewContext.getShapeList().getShapeList().removeAll(addedShapes);
						drawViewContext.saveShapeImages("allmissinghint", drawViewContext.getShapeList().getShapeList(), Collections.nCopies(1, currentShape));
						consequentFailCount++;
						if(consequentFailCount > 2) {
							dontHintAnymore = true;
							drawViewContext.getBookvaMediaPlayer().playLongFail(null);
							drawingHint = null;
						} else {
							drawViewContext.getBookvaMediaPlayer().playFail(null);
							drawingHint = calculateHint(shapeList);
						}
					} else {
						// A matching stroke still drops a hint that hintValid rejects, and it
						// clears the miss count.
						if(drawingHint != null && !hintValid(drawingHint))
							drawingHint = null;
						drawViewContext.saveShapeImages("hint", drawViewContext.getShapeList().getShapeList());	
						consequentFailCount = 0;
					}
				} else {
					if(drawingHint != null && !hintValid(drawingHint))
						drawingHint = null;
					dontHintAnymore = drawingHint == null;
					
					if(drawingHint != null) {
						CompareDetailsResult compareResult = drawingHint.getCompareResult();
						if(compareResult != null && compareResult.getCompareResult() > 300) {
							dontHintAnymore = true;
							//consider very bad compare as no hint
							Log.d(TAG, "Dont hint anymore, compare result exceeded: " + compareResult.getCompareResult());
						}
					}
					
					if(dontHintAnymore) {
						drawViewContext.getBookvaMediaPlayer().playLongFail(null);
					}
				}
				// The stored hint may be null, and that case is also reported as a NOHINT event.
				drawViewContext.setDrawingHint(drawingHint);
				if(drawingHint == null) {
					drawViewContext.getPopupHintHelper().trackEvent(PopupHintHelper.Event.NOHINT);
				}
				
				// The remaining arc count is refreshed only when the target has arcs, and
				// checkArcRemaining leaves it unchanged for a null hint.
				if(arcsInSignToDraw>0) {
					checkArcRemaining(drawingHint);
				}
				
				animateDrawingHint(drawingHint);
			}
			// Clearing the current shape and the glue makes the next event start a new stroke.
			drawViewContext.setCurrentShape(null);
			glueData = null;
		} else {
			// A move snaps only when it opens a stroke, that is when no current shape exists yet;
			// later moves append their points unsnapped.
			processShape(drawPosition, c, drawViewContext.getCurrentShape() == null);
			drawViewContext.drawShape(c, drawViewContext.getCurrentShape(), linePaint);
		}
	}

	private boolean anyShapesAnArc(List<ComparableShape> shapes2add) {
		boolean anyArc = false;
		for(ComparableShape c : shapes2add){
			if(c instanceof Arc){
				anyArc = true;
				break;
			}
		}
		return anyArc;
	}

	/**
	 * A hint is valid when its compare result's left-lines relative length is NaN or below 0.3, so
	 * 0.25 passes and 0.4 is rejected. The hint must be a CompletedSign with a non-null compare
	 * result.
	 */
	private boolean hintValid(DrawingHint hint) {
		boolean valid = false;
		CompareDetailsResult cr = ((CompletedSign)hint).getCompareResult();
		float leftLines = cr.getLeftLinesRelLength();
		valid = Float.isNaN(leftLines) || leftLines < 0.3f; 
		if(!valid) {
			Log.d(TAG, "Hint is not valid, skipping it, leftLines: " + leftLines + ", " + cr.toString());
		}
		return valid;
	}

	@Override
	public void cancel() {
	}

	/**
	 * Reports this state as always running; cancel and onTouch do nothing.
	 */
	@Override
	public boolean isRunning() {
		return true;
	}

	/**
	 * Requires at least one sign to draw: the arc count of the first one seeds both arc counters,
	 * and the first suggestions are set before the START event is tracked.
	 */
	@Override
	public void start() {
		arcsInSignToDraw = countArcs(drawViewContext.getSignsToDraw().get(0).getShapeList());
		arcsToDrawRemain = arcsInSignToDraw;
		fillFirstHints();
		drawViewContext.getPopupHintHelper().trackEvent(PopupHintHelper.Event.START);
	}

	/**
	 * Acts only on a fresh drawing with no shapes and no hint. It builds a CompletedSign around an
	 * empty compare result (no ShapeCompare entries, zero scores) and makes the sign's first shape
	 * a SUGGESTION. Each following shape is then passed to addNextConnected with its predecessor,
	 * stopping at the first one it refuses.
	 */
	private void fillFirstHints() {
		if(drawViewContext.getShapeList().getShapeList().isEmpty() && drawViewContext.getDrawingHint() == null) {
			Sign sign = drawViewContext.getSignsToDraw().get(0);
			List<ShapeCompare> compares = new ArrayList<ShapeCompare>();
			CompletedSign hint = new CompletedSign(
												new CompareDetailsResult(drawViewContext.getShapeList(), sign, compares, 0, 0, 0, 0)
						);
			for(int i=0; i<sign.getShapeList().size(); i++) {
				ComparableShape cs = sign.getShapeList().get(i);
				if(i > 0) {
					ComparableShape previousCs = sign.getShapeList().get(i-1);
					if(!addNextConnected(cs, previousCs, hint)) break; 
				} else {
					hint.addShape(cs, CompletionType.SUGGESTION, cs, cs);
				}
			}
			drawViewContext.setDrawingHint(hint);
			Log.d(TAG, "first hint: " + hint);
		}
	}

	@Override
	public void onTouch() {
	}
	
	/**
	 * Asks signDetailComparer for a suggestion against the simplified signs to draw; when the
	 * comparison runs out of time the result is null, which processDrawPosition treats as having
	 * no hint.
	 */
	public CompletedSign calculateHint(Sign shapeList) {
		CompletedSign drawingHint;
		try {
			drawingHint = signDetailComparer.suggest(shapeList, drawViewContext.getSignsToDrawSimple());
		} catch (CompareMaxTimeExceededException e) {
			Log.i(TAG, e.toString());
			drawingHint = null;
		}
		return drawingHint;
	}

	/**
	 * Remaining arcs are the target's arcs minus those among the hint's DRAWN and CURRENT shapes,
	 * so 3 target arcs with 1 drawn leaves 2; a null hint keeps the previous value.
	 */
	private void checkArcRemaining(DrawingHint drawingHint) {
		if(drawingHint != null){
			List<ComparableShape> drawn = drawingHint.getShapes(CompletionType.DRAWN, CompletionType.CURRENT);
			int drawnArcs = countArcs(drawn);
			arcsToDrawRemain = arcsInSignToDraw - drawnArcs;
		}
	}

	private static int countArcs(List<ComparableShape> shapes) {
		int result = 0;
		for(ComparableShape cs : shapes)
			if(cs instanceof Arc)
				result++;
		return result;
	}

	/**
	 * <p>Extends the glued shape by the newly drawn one if it continues the glued shape in its direction</p>
	 * @param addedShapes only one shape have to be in the list
	 * @return if adjusted
	 */
	private boolean adjustContinuationDirection(List<ComparableShape> addedShapes) {
		Log.d(TAG, "adjustContinuationDirection "+ addedShapes.size()+ ", " + glueData);
		// Only a single new shape glued at an end of an existing shape qualifies; MIDDLE glues and
		// multi-shape variants are left unchanged.
		if(addedShapes.size() == 1 && glueData != null && (glueData.getGluePosition() == GlueData.GluePosition.START || glueData.getGluePosition() == GlueData.GluePosition.END)) {
			if(addedShapes.get(0) instanceof Multiline && glueData.getGluedShape() instanceof Multiline) {
				Multiline ml = (Multiline) addedShapes.get(0);
				Multiline gluedShape = (Multiline) glueData.getGluedShape();
					// Lines merge only when the stroke runs in nearly the same direction as the
					// glued line, judged by a compareLines score below MAX_RETAIN_DIR_COMPARE.
					float compare = shapeAnalyzer.compareLines(ml, gluedShape);
					Log.d(TAG, "Comparing with the last line: " + compare + ", " + ml.toString() + ", " + gluedShape.toStringShort());
					if(compare < MAX_RETAIN_DIR_COMPARE){
						float lineLength = ml.getLength();
						// The glued line is extended past its glued end by the stroke's length,
						// and the result becomes one straight Line: a glued line of length 1.0 and
						// a stroke of 0.5 give a line of length 1.5. At START, the reverted line
						// is extended so the new point lies before the glued start.
						if(glueData.getGluePosition() == GlueData.GluePosition.START){
							PointF newStart = ShapeUtils.cutOrExtendLine(gluedShape.revert(), gluedShape.getLength() + lineLength).getEnd();
							addedShapes.set(0, new Multiline(new Line(newStart, gluedShape.getEnd())));
							Log.d(TAG, "Extended last glued shape "+gluedShape.toStringShort() + " on start because of " + ml.toStringShort()+ " on "+lineLength+", new line: " + addedShapes.get(0).toStringShort());
						} else {
							PointF newEnd = ShapeUtils.cutOrExtendLine(gluedShape, gluedShape.getLength() + lineLength).getEnd();
							addedShapes.set(0, new Multiline(new Line(gluedShape.getStart(), newEnd)));
							Log.d(TAG, "Extended last glued shape "+gluedShape.toStringShort() + " on end because of " + ml.toStringShort()+ " on "+lineLength+", new line: " + addedShapes.get(0).toStringShort());
						}
						return true;
					}
			} else if(addedShapes.get(0) instanceof Arc && glueData.getGluedShape() instanceof Arc) {
				Arc a = (Arc) addedShapes.get(0);
				Arc gs = (Arc) glueData.getGluedShape();
				if(glueData.getGluePosition() == GlueData.GluePosition.END){
					addedShapes.set(0, new Arc(gs.startAngle, gs.sweepAngle+Math.signum(gs.sweepAngle)*Math.abs(a.sweepAngle), gs.bounds));
					Log.d(TAG, "Extended last glued shape "+gs.toStringShort() + " on start because of " + a.toStringShort()+ ", new shape: " + addedShapes.get(0).toStringShort());
				} else {
					addedShapes.set(0, new Arc(gs.getEndAngle(), -(gs.sweepAngle+Math.signum(gs.sweepAngle)*Math.abs(a.sweepAngle)), gs.bounds));
					Log.d(TAG, "Extended last glued shape "+gs.toStringShort() + " on end because of " + a.toStringShort()+ ", new shape: " + addedShapes.get(0).toStringShort());
				}
				return true;
			}  else {
				Log.d(TAG, "Can't glue different type of shapes: " + addedShapes.get(0) + ", "+ glueData.getGluedShape());
			}
		}
		return false;
	}

	/**
	 * Maps the screen point into shape coordinates and searches every shape except the last, which
	 * is the stroke being drawn, within GLUE_DISTANCE_IMMEDIATELY. The glue point is then mapped
	 * back through the canvas matrix so processShape can map it again like a raw touch point.
	 */
	private GlueData glueToTheNearestEnd(PointF curPos, Canvas canvas, Sign shapeList) {
		if(curPos == null) return null;
		
		PointF p = drawViewContext.mapPoint(curPos, canvas);
		
		GlueData data = glueToTheNearestShape(p, GLUE_DISTANCE_IMMEDIATELY, shapeList.getShapeList(), 0, shapeList.getShapeList().size() - 1);
		if(data != null) {
			float[] coords = data.getGluePoint().getCoords();
			canvas.getMatrix().mapPoints(coords);
			PointF result = new PointF(coords[0], coords[1]);
			data.setMappedGluePoint(result);
			Log.d(TAG, "glued to "+ result + ", " + data.getGluePoint());
			return data;
		}
		return null;
	}

	/**
	 * Scans shapes in [startIdx, endIdx) and returns the first hit. An endpoint glue records the
	 * nearer end, with the first or last segment of a Multiline as the glued part. Otherwise the
	 * nearest point on each Multiline segment is tested, and the first within glueDistance gives a
	 * MIDDLE glue. Other shapes glue only at their ends, and the result is null when nothing is
	 * close enough.
	 */
	private GlueData glueToTheNearestShape(PointF p, float glueDistance, List<ComparableShape> shapeList, int startIdx, int endIdx) {
		GlueData glueData = null;
		for(int i=startIdx; i<endIdx; i++) {
			ComparableShape s = shapeList.get(i);
			Log.d(TAG, "Check the glue from " + p.toShortString() + " to " + s.toStringShort());
			
			float startD = PointUtils.calculateDistance(p, s.getStart());
			Log.d(TAG, "distance to the start: "+startD + ", " + s.getStart().toShortString()+", "+p.toShortString());
			float endD = PointUtils.calculateDistance(p, s.getEnd());
			Log.d(TAG, "distance to the end: "+endD + ", " + s.getEnd().toShortString()+", "+p.toShortString());
			
			if(PointUtils.nullEqual(startD)
				&& (startD < glueDistance || endD < glueDistance) ) {
				if(startD < endD) {
					glueData = new GlueData(s, s instanceof Multiline ? ((Multiline) s).getShape(0) : s, s.getStart(), GlueData.GluePosition.START);
				} else {
					glueData = new GlueData(s, s instanceof Multiline ? ((Multiline) s).getShape(((Multiline) s).getShapesCount() - 1) : s, s.getEnd(), GlueData.GluePosition.END);
				}
				break;
			} else if(s instanceof Multiline) {
				for(Line l : ((Multiline) s).getShapes()) {
					PointF pointF = PointUtils.calculateNearestPointOnLineSegment(l, p);
					float d = PointUtils.calculateDistance(pointF, p);
					if(d < glueDistance) {
						glueData = new GlueData(s, l, pointF, GlueData.GluePosition.MIDDLE);
						return glueData;
					}
				}
			}
		}
		return glueData;
	}

	/**
	 * Runs two passes, both skipping the sign's last shape because the raw stroke is still there.
	 * The first searches the new shapes for each existing shape's end, then its start; the second
	 * searches the existing shapes for each new shape's end and start. The first hit shifts all
	 * new shapes by the offset between the two points and is returned, and null means nothing was
	 * close enough.
	 */
	private GlueData glueCurrentShapeToExisting(List<ComparableShape> currentShapes, Sign shapeList) {
		GlueData data;
		for(int j=0; j<shapeList.getShapeList().size() - 1; j++) {
			ComparableShape s = shapeList.getShapeList().get(j);
			Log.d(TAG, "Check the glueCurrentShape to existing shape " + s.toStringShort());
			for(int i=0; i<2; i++) {
				PointF existingPoint;
				if(i == 0) {
					existingPoint = s.getEnd();
				} else {
					existingPoint = s.getStart();
				}
				
				data = glueToTheNearestShape(existingPoint, GLUE_DISTANCE, currentShapes, 0, currentShapes.size());
				
				if(data != null) {
					// In the first pass the hit describes the new shapes, so it is rewritten to
					// point at the existing shape: END or START according to which of its
					// endpoints matched, and its last or first segment as the glued part.
					data.setGluePosition(i==0 ? GlueData.GluePosition.END : GlueData.GluePosition.START);
					data.setGluedShape(s);
					data.setGluedShapePart(s instanceof Multiline ? i==0 ? ((Multiline) s).getShape(((Multiline) s).getShapesCount() - 1) : ((Multiline) s).getShape(0) : s);
					
					// Both passes give shiftShapes the point on the new shapes as newPoint and the
					// point on the sign as existingPoint, so the offset has the same orientation
					// in each.
					shiftShapes(existingPoint, data.getGluePoint(), currentShapes);
					return data;
				}
			}
		}
		
		for(int j=0; j<currentShapes.size(); j++) {
			ComparableShape s = currentShapes.get(j);
			Log.d(TAG, "Check the glueCurrentShape to current shape " + s.toStringShort());
			for(int i=0; i<2; i++) {
				PointF existingPoint;
				if(i == 0) {
					existingPoint = s.getEnd();
				} else {
					existingPoint = s.getStart();
				}
				
				data = glueToTheNearestShape(existingPoint, GLUE_DISTANCE, shapeList.getShapeList(), 0, shapeList.getShapeList().size() - 1);
				
				if(data != null) {
					shiftShapes(data.getGluePoint(), existingPoint, currentShapes);
					return data;
				}
			}
		}
		Log.d(TAG, "Nothing to glue!");
		return null;
	}

	/**
	 * Replaces each shape with its transformed copy at the same index, so the caller's list, which
	 * must be mutable, keeps its order; the offset is newPoint minus existingPoint.
	 */
	private void shiftShapes(PointF existingPoint, PointF newPoint, List<ComparableShape> currentShapes) {
		PointF shift = newPoint.minus(existingPoint);
		Log.d(TAG, "Glue current shape found: "+existingPoint + ", " + newPoint);
		for(int l=0; l<currentShapes.size(); l++) {
			ComparableShape cs = currentShapes.get(l);
			ComparableShape shiftedShape = (ComparableShape) cs.transform(shift, 1f, true);
			Log.d(TAG, "Shift using "+ shift + ", current shape: " + cs.toStringShort()+", shifted shape: " + shiftedShape.toStringShort());
			currentShapes.remove(l);
			currentShapes.add(l, shiftedShape);
		}
	}

	/**
	 * Creates the current stroke lazily and adds it to the sign at once, so it is the sign's last
	 * shape, which the glue searches skip. The first point becomes a zero-length line holding the
	 * start, and each later point adds a segment from a copy of the previous end, so segments do
	 * not share point objects.
	 */
	private void processShape(PointEvent drawPosition, Canvas c, boolean glue) {
		Sign shapeList = drawViewContext.getShapeList();
		Multiline currentShape = drawViewContext.getCurrentShape();
		if(currentShape == null) {
			currentShape = new Multiline();
			shapeList.addShape(currentShape);
			drawViewContext.setCurrentShape(currentShape);
		}
		
		PointF currentPosition = drawPosition.getPoint();
		
		if(glue){
			// glueData is overwritten on every snapped point, null included; a snapped point
			// replaces the touch position in screen coordinates before mapping.
			glueData = glueToTheNearestEnd(drawPosition.getPoint(), c, shapeList);
			if(glueData != null) {
				currentPosition = glueData.getMappedGluePoint();
			}
		} 
		PointF mappedPoint = drawViewContext.mapPoint(currentPosition, c);
		
		Line newLine;
		if(currentShape.getShapes().isEmpty()) {
			newLine = new Line(mappedPoint, mappedPoint);
		} else {
			Line lastLine = currentShape.getShape(currentShape.getShapesCount() - 1);
			newLine = new Line(new PointF(lastLine.getEnd()), mappedPoint);
		}
		if(newLine != null) {
			currentShape.addShape(newLine);
			Log.d(TAG, "Added new line: " +newLine + ", currentShape: "+ currentShape.toString());
		}
	}

	/**
	 * Builds the possible variants of the drawn shape: desegmented with arcs and desegmented as straightened lines
	 */
	private List<List<ComparableShape>> straighten(ComparableShape currentShape, ComparableShape suggestion) {
		
		List<List<ComparableShape>> result = new ArrayList<List<ComparableShape>>(2);
		// The zero-length line holding the first point goes, as ShapeAnalyzer.prepareDrawing trims
		// them too: arc fitting takes the first line's direction as the arc's start direction.
		currentShape.trimNulllengthShapes();
		
		// Only a Multiline with more than one segment is reworked; anything else comes back
		// unchanged as the single variant.
		if(currentShape instanceof Multiline && ((Multiline) currentShape).getShapesCount() > 1) {
			Sign sign = drawViewContext.getSignsToDraw().get(0);
			// A target made of one arc acts as the reference shape when no suggestion was given.
			boolean onlyOneArc = sign.getShapeList().size() == 1 && sign.getShapeList().get(0) instanceof Arc;
			if(suggestion == null && onlyOneArc) suggestion = sign.getShapeList().get(0);
			
			List<ComparableShape> desegmentedWithArc = null;
			// Arc fitting runs only when the target has arcs or the reference is an arc.
			if(arcsInSignToDraw > 0 || onlyOneArc || suggestion != null && suggestion instanceof Arc) {
				desegmentedWithArc = arcApproximation.desegmentWithArc((Multiline) currentShape);
			}
			if(desegmentedWithArc != null)
				Log.d(TAG, "desegmentWithArc: " + desegmentedWithArc);
			// A fit consisting of a single arc is taken as the sole variant while arcs remain to
			// be drawn.
			if(desegmentedWithArc != null && desegmentedWithArc.size() == 1 && arcsToDrawRemain > 0) {
				Log.d(TAG, "only one arc found add it");
				result.add(desegmentedWithArc);
			} else {
				if(desegmentedWithArc != null) {
					int arcInDesegment = 0;
					Arc biggestArc = null;
					for(ComparableShape ds : desegmentedWithArc) {
						if(ds instanceof Arc) {
							arcInDesegment++;
							if(biggestArc == null || biggestArc.getLength() < ds.getLength()) {
								biggestArc = (Arc) ds;
							}
						}
					}
					// If the longest fitted arc is close to the reference by compareSegments, the
					// reference shape itself replaces the stroke as the only variant.
					if(suggestion != null && biggestArc != null) {
						Log.d(TAG, "Compare biggest desegmented arc " + biggestArc.toStringShort() + " with suggestion " + suggestion.toStringShort());
						boolean closeToSuggestionArc = shapeAnalyzer.compareSegments(suggestion, biggestArc, 120, 5);
						if(closeToSuggestionArc) {
							Log.d(TAG, "Suggestion is comparable, take it over: " + suggestion.toStringShort());
							List<ComparableShape> l = new ArrayList<ComparableShape>();
							l.add(suggestion);
							result.add(l);
							return result;
						} 
					}
					// With a single-arc target that the fit did not match, the raw stroke is kept
					// unstraightened.
					if(onlyOneArc) {
						Log.d(TAG, "Only one arc in sign, return the original line");
						List<ComparableShape> l = new ArrayList<ComparableShape>();
						l.add(currentShape);
						result.add(l);
						return result;
					}	
				}
				
				// The arc variant goes first so it sits at index 0, followed by the straight-line
				// variant.
				if(desegmentedWithArc != null)
					result.add(desegmentedWithArc);
				List<? extends ComparableShape> desegmented = ShapeUtils.desegment((Multiline) currentShape);
				Log.d(TAG, "desegemented as line: " + desegmented);
				if(arcsInSignToDraw > 0 && result.size() >= MAX_DESEGMENTED_COUNT) {
					Log.d(TAG, "max desegment count exceeded: " + result.size());
					List<ComparableShape> l = new ArrayList<ComparableShape>();
					l.add(currentShape);
					result.add(l);
				} else {
					result.add(straightRecursive(desegmented));
				}
			}
		} else {
			List<ComparableShape> l = new ArrayList<ComparableShape>();
			l.add(currentShape);
			result.add(l);
		}
		return result;
	}

	/**
	 * Replaces each desegmented Multiline piece by its chord when compareLines scores it under
	 * MAX_LINE_COMPARE, and keeps it otherwise. A first piece whose chord is shorter than 0.05 is
	 * dropped, and since that changes the size, the method runs again on the result until nothing
	 * is dropped.
	 */
	private List<ComparableShape> straightRecursive(List<? extends ComparableShape> desegmented) {
		List<ComparableShape> result = new ArrayList<ComparableShape>();
		for(int i=0; i < desegmented.size(); i++) {
			ComparableShape l = desegmented.get(i);
			if(l instanceof Multiline) {
				Multiline straightLine;
				Line sLine = new Line(l.getStart(), l.getEnd());
				if(i == 0 && sLine.getLength() < 0.05f) {
					Log.d(TAG, "Skip the carlic at the start: " + l + ", " + sLine.getLength());
				} else {
					straightLine = new Multiline(sLine);
					
					float compareResult = shapeAnalyzer.compareLines((Multiline) l, straightLine);
					
					Log.d(TAG, "Straightening, compareResult: " + compareResult + ", " + straightLine.toStringShort());
					if(compareResult < MAX_LINE_COMPARE) {
					
						PointF newEnd = null;
						// leveling
						if(Math.abs(sLine.start.x - sLine.end.x) < MAX_RIGHT_ANGLE_DIFF) {
							newEnd = new PointF(sLine.start.x, sLine.end.y);
							straightLine = new Multiline(new Line(sLine.start, newEnd));
						} else if(Math.abs(sLine.start.y - sLine.end.y) < MAX_RIGHT_ANGLE_DIFF) {
							newEnd = new PointF(sLine.end.x, sLine.start.y);
							straightLine = new Multiline(new Line(sLine.start, newEnd));
						}
						
						if(newEnd != null)
							Log.d(TAG, "straighten new end: " + newEnd);
						
						// After snapping, the next piece's first segment is moved to start at the
						// new end, mutating that piece in place, so consecutive pieces stay
						// connected.
						if(newEnd != null && i < desegmented.size() - 1 && desegmented.get(i+1) instanceof Multiline) {
							Multiline nextLine = (Multiline) desegmented.get(i+1);
							if(nextLine.getShapesCount() > 0){
								Log.d(TAG, "move new end: " + newEnd);
								nextLine.getShape(0).setStart(new PointF(newEnd));
							}
						}
						Log.d(TAG, "Straightening, add straightLine: "+straightLine.toStringShort());
						result.add(straightLine);
					} else {
						result.add(l);
					}
				}
			} else {
				result.add(l);
			}
		}
		if(result.size() != desegmented.size())
			result = straightRecursive(result);
		return result;
	}
}
