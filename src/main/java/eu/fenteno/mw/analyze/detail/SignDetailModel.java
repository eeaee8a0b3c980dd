/*
 * Builds a completion hint for a partly drawn sign from the comparison between drawn shapes and
 * expected character shapes. completeSign copies every matched drawn shape into a fresh
 * CompletedSign, then tries stages in a fixed order: extend the current shape, then stretch drawn
 * shapes toward intersections when nothing is missing, then place a missing shape at a drawn
 * endpoint or an expected intersection, then offer the first missing shape. Line geometry goes
 * through extendExistingShape, which picks an intersection with drawn shapes, snaps the result
 * with adjustToSameDrawnXorY and clips it to the optional accepted area. Drawn and expected sizes
 * are related by a lazily computed scaling coefficient, and the optional time checker can abort
 * the work between stages.
 */
package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.analyze.CompareDetailsResult;
import eu.fenteno.mw.analyze.Conf;
import eu.fenteno.mw.analyze.ShapeCompare;
import eu.fenteno.mw.analyze.util.CompareMaxTimeChecker;
import eu.fenteno.mw.analyze.util.CompareMaxTimeExceededException;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.MetaSign;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.util.IntersectionCondition;
import eu.fenteno.mw.shapes.util.IntersectionUtils;
import eu.fenteno.mw.shapes.util.L;
import eu.fenteno.mw.shapes.util.LineIntersection;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.List;

public class SignDetailModel {

	private static final L LOG = L.getLog(SignDetailModel.class.getSimpleName());

	private CompareDetailsResult compareResult;
	/**
	 * May be null; the constructor then leaves currentMatch null and completeSign skips the
	 * current-shape stage.
	 */
	private ComparableShape currentDrawShape;
	/**
	 * Rebuilt on each completeSign call; the helper methods add suggestions to it and read drawn
	 * shapes and intersections from it, so they only work after completeSign has created it.
	 */
	private CompletedSign completedSign;
	private ShapeCompare currentMatch;
	/**
	 * Held as the list reference obtained at construction; its order decides which missing shape
	 * is tried or offered first.
	 */
	private List<ComparableShape> missingMatches;

	/**
	 * A negative value means not yet computed. The coefficient is char length divided by drawn
	 * length, so an expected drawn length is char length divided by it: char 100 and drawn 50 give
	 * 2, and a char length of 80 then means 40 drawn units.
	 */
	private float scalingCoefficient = -1;
	
	/**
	 * All thresholds are read from Conf once, when the instance is created.
	 */
	private final float MAX_DST_INTERSECTION = Conf.getF("MAX_DST_EXP_REAL_INTERSECTION");
	private final float MIN_CURRENT_CONTINUATION = Conf.getF("MIN_CURRENT_CONTINUATION");
	private final float MIN_CURRENT_CONTINUATION_ABS = Conf.getF("MIN_CURRENT_CONTINUATION_ABS");
	private final float MAX_ADJUSTABLE_DISTANCE = Conf.getF("MAX_ADJUSTABLE_DISTANCE");
	private final float FIRST_MATCH_MAX_PERCENT = Conf.getF("FIRST_MATCH_MAX_PERCENT");
	private final float MAX_SAME_X_OR_Y_DRAWN_ENDPOINT = Conf.getF("MAX_SAME_X_OR_Y_DRAWN_ENDPOINT");
	private final float MIN_EXISTING_SHAPE_CONTINUATION = Conf.getF("MIN_EXISTING_SHAPE_CONTINUATION");
	private final float FIRST_MATCH_ANGLE_MIN_PERCENT = Conf.getF("FIRST_MATCH_ANGLE_MIN_PERCENT");
	private final float MIN_REL_DIFF_EXPECTED_TO_THE_SAME = Conf.getF("MIN_REL_DIFF_EXPECTED_TO_THE_SAME");

	/**
	 * Optional; when null, checkTime does nothing.
	 */
	private CompareMaxTimeChecker compareMaxTimeChecker;
	
	/**
	 * Optional; when null, isAccepted accepts every point and all clipping steps are skipped.
	 */
	private AcceptedDrawingArea acceptedDrawingArea;
	
	public SignDetailModel(CompareDetailsResult compareDetailsResult, ComparableShape currentDrawShape){
		this.compareResult = compareDetailsResult;
		this.currentDrawShape = currentDrawShape;
        if(currentDrawShape!=null) {
            // The current match is looked up once here; the lazy coefficient later looks it up
            // again in the same result.
            this.currentMatch = compareDetailsResult.findMatch(currentDrawShape);
        } else {
            this.currentMatch = null;
        }
		this.missingMatches = compareDetailsResult.getMissingMatchesList();
	}

	/**
	 * Returns the sign even when no stage adds a suggestion; each stage runs only while completed
	 * is still false, so at most one stage adds a suggestion, except that the first non-current
	 * stage may add none yet still end the search.
	 */
	public CompletedSign completeSign() {
		completedSign = new CompletedSign(compareResult);
		for (ShapeCompare match : compareResult.getMatches()) {
			if (match.equals(currentMatch)) {
				// The current drawn shape is registered as its own reference and completed shape,
				// marked CURRENT so later suggestions can attach to it.
				completedSign.addShape(match.getDrawingShape(), CompletedSign.CompletionType.CURRENT,
						match.getDrawingShape(), match.getDrawingShape());
			} else {
				completedSign.addShape(match.getDrawingShape());
			}
		}
		boolean completed = false;
		if (currentMatch != null) {
			completedSign.setCurrentMatch(currentMatch);
			if(LOG.isDbg()) {
				LOG.d("--- Checking current match " + currentMatch);
			}
			// Only an arc drawn for an arc is extended as an arc; any other pairing is treated as
			// the straight line between the drawn start and end.
			if(currentMatch.getCharShape() instanceof Arc && 
					currentMatch.getDrawingShape() instanceof Arc ) {
				completed = extendCurrentArcIfNeeded((Arc) currentMatch.getCharShape(), (Arc) currentMatch.getDrawingShape());
			} else {
				float lastDSlen = currentDrawShape.getLength();
				float expectedLen = currentMatch.getCharShape().getLength() / getScalingCoefficient();
				float diffLen = expectedLen - lastDSlen;
				// With several matches the missing part must be large enough both relatively and
				// absolutely: expected 100 and drawn 60 give a gap of 40, ratio 0.4, compared with
				// MIN_CURRENT_CONTINUATION and MIN_CURRENT_CONTINUATION_ABS. With only one match
				// the drawn fraction, 0.6 here, must be below FIRST_MATCH_MAX_PERCENT.
				if ((compareResult.getMatches().size() > 1 && diffLen / expectedLen > MIN_CURRENT_CONTINUATION && diffLen > MIN_CURRENT_CONTINUATION_ABS) 
						|| (compareResult.getMatches().size() == 1 && lastDSlen / expectedLen < FIRST_MATCH_MAX_PERCENT)) {
					if(LOG.isDbg()) {
						System.out.println("lastDSlen=" + lastDSlen + ", expectedlen=" + expectedLen);
					}
					Line currentExistingLine = new Line(currentDrawShape.getStart(),
							currentDrawShape.getEnd());
					// The line is first extended past its end; the reverted line is tried only if
					// that fails, which extends past the drawn start.
					completed = extendCurrentShape(currentExistingLine, expectedLen, lastDSlen);
					if (!completed) {
						completed = extendCurrentShape(currentExistingLine.revert(), expectedLen,
								lastDSlen);
					}
				}
				// checkTime can throw CompareMaxTimeExceededException, which leaves completeSign
				// without a result.
				checkTime();
			}
			if (LOG.isDbg()) {
				LOG.d("--- Current match checked, completed: " + completed);
			}
		}
		if (!completed) {
			// With null nothing is excluded, so the coefficient comes from the first match in the
			// list, which may be the current one.
			recalculateScalingCoefficient(null);
			// When every expected shape is matched, only protruding ends are adjusted; completed
			// is set even if no suggestion was added, which also skips the missing-shape fallback.
			if (!compareResult.getMatches().isEmpty() && compareResult.getMissingMatches() == 0) {
				if (LOG.isDbg()) {
					LOG.d("--- All matches already exist, check intersections and extend");
				}
				checkIntersectionsAndExtend();
				completed = true;
			} else {
				if(LOG.isDbg() && currentMatch!=null) {
					LOG.d("--- try to find the continuation from the last point of the current shape");
				}
				// Search order: the current match's end in the drawing direction only, then both
				// ends of every match, then expected intersections on every match; the first
				// non-null shape wins.
				ComparableShape shape = currentMatch != null ?
						findNextUsingExistingEndPoints(currentMatch, true) : null;
				if (shape == null) {
					LOG.d("--- try to find another start using ends of another drawn shapes");
					for (ShapeCompare compare : compareResult.getMatches()) {
						shape = findNextUsingExistingEndPoints(compare, false);
						if (shape != null) {
							break;
						}
					}
					checkTime();
					if (shape == null) {
						LOG.d("--- try to find another start using expected intersection points on already drawn shapes");
						for (ShapeCompare compare : compareResult.getMatches()) {
							shape = findNextUsingIntersections(compare);
							if (shape != null) {
								break;
							}
						}
					}	
				}
				if (shape != null) {
					completedSign.addShape(shape, CompletedSign.CompletionType.SUGGESTION, null, shape);
					completed = true;
				}
				checkTime();
			}
		}
		// Last resort: offer the first missing shape as it is, without moving or scaling it.
		if (!completed) {
			ComparableShape nextShape = findNextMissingMatch();
			if(LOG.isDbg() && nextShape!=null) {
				LOG.d("--- just take another not matched shape " + nextShape);
			}
			if(nextShape != null) {
				completedSign.addShape(nextShape, CompletedSign.CompletionType.SUGGESTION, null,
						nextShape);
			}
		}
		return completedSign;
	}

	/**
	 * Returns true only when an add-on arc was added. A nearly full expected circle, above 350
	 * degrees after normalization, can only be continued at its end: expected 360 and drawn 300
	 * give a gap of 60, and 60/360 is compared with FIRST_MATCH_ANGLE_MIN_PERCENT. The gap takes
	 * the sign of the drawn sweep so the add-on continues in the drawing direction.
	 */
	private boolean extendCurrentArcIfNeeded(Arc charShape, Arc drawingShape) {
		boolean extended = true;
        Arc normalizedDrawingShape = drawingShape.normalizeSweepAngle();
        Arc normalizedCharShape = charShape.normalizeSweepAngle();
        if(normalizedCharShape.sweepAngle > 350) {
        	// will be possible to extend end only but should be almost equal
            float diff = normalizedCharShape.sweepAngle - normalizedDrawingShape.sweepAngle;
            if(diff / normalizedCharShape.sweepAngle > FIRST_MATCH_ANGLE_MIN_PERCENT) {
                if(drawingShape.sweepAngle < 0) {
                	diff = -diff;
                }
                Arc addOnArc = new Arc(drawingShape.getEndAngle(), diff, drawingShape.bounds);
                completedSign.addShape(addOnArc, CompletedSign.CompletionType.CURRENT_SUGGESTION, currentDrawShape, 
                	new Arc(normalizedCharShape.startAngle, drawingShape.sweepAngle + diff, normalizedDrawingShape.bounds));
            } else {
            	extended = false;
        	}
        } else {
            // check continuation from start to start
            if (normalizedCharShape.isAngleWithin(normalizedDrawingShape.startAngle)) {
                float diff = normalizedDrawingShape.startAngle - normalizedCharShape.startAngle;
                if(diff>0 && diff / normalizedCharShape.sweepAngle > FIRST_MATCH_ANGLE_MIN_PERCENT) {
                    Arc addOnArc = new Arc(normalizedCharShape.startAngle, diff, normalizedDrawingShape.bounds);
                    addOnArc = addOnArc.negatizeSweepAngle();
                    completedSign.addShape(addOnArc, CompletedSign.CompletionType.CURRENT_SUGGESTION, currentDrawShape, 
                    		new Arc(normalizedCharShape.startAngle, 
                    				drawingShape.sweepAngle - diff, 
                    				normalizedDrawingShape.bounds));
                    return extended;
                }
            }
            // check continuation from end to end
            if (normalizedCharShape.isAngleWithin(normalizedDrawingShape.getEndAngle())) {
                float diff = normalizedCharShape.getEndAngle() - normalizedDrawingShape.getEndAngle();
                if(diff>0 && diff / normalizedCharShape.sweepAngle > FIRST_MATCH_ANGLE_MIN_PERCENT) {
                    Arc addOnArc = new Arc(normalizedDrawingShape.getEndAngle(), diff, normalizedDrawingShape.bounds);
	                completedSign.addShape(addOnArc, CompletedSign.CompletionType.CURRENT_SUGGESTION, currentDrawShape, 
	                		new Arc(normalizedDrawingShape.startAngle, drawingShape.sweepAngle + diff,
	                				normalizedDrawingShape.bounds));
	                return extended;
                }
            }
        	// Neither gap was both positive and large enough, so no arc suggestion is added.
        	extended = false;
        }
        return extended;
	}

	/**
	 * Gets a new endpoint from extendExistingShape, then builds the continuation from whichever
	 * drawn endpoint is nearer to it and the completed shape from the other endpoint. The
	 * thresholds from completeSign are rechecked against the real result: drawn 60 plus
	 * continuation 30 gives a real length of 90 and a continuation ratio of 0.33.
	 */
	private boolean extendCurrentShape(Line currentExistingLine, float expectedLen, float lastDSlen) {
		boolean extended;
		// The direction flag compares the line, possibly reverted, with the expected shape, so it
		// differs between the two calls from completeSign.
		PointF newEndpoint = extendExistingShape(currentExistingLine, completedSign, expectedLen,
			currentMatch.getCharShape(), IntersectionCondition.Segments, true, 
				ShapeUtils.isSameDirection(currentExistingLine, currentMatch.getCharShape()));
		ComparableShape continuation, completedShape;
		if (PointUtils.calculateSqrDistance(newEndpoint, currentDrawShape.getEnd()) < PointUtils
			.calculateSqrDistance(newEndpoint, currentDrawShape.getStart())) {
			continuation = new Multiline(new Line[] {
				new Line(currentDrawShape.getEnd(), newEndpoint) });
			completedShape = new Multiline(new Line[] {
				new Line(currentDrawShape.getStart(), newEndpoint) });
		} else {
			continuation = new Multiline(new Line[] {
				new Line(currentDrawShape.getStart(), newEndpoint) });
			completedShape = new Multiline(new Line[] {
				new Line(currentDrawShape.getEnd(), newEndpoint) });
		}
		float continuationLength = continuation.getLength();
		float realLength = lastDSlen + continuationLength;
		float diffLen = continuationLength / realLength;
		if ((compareResult.getMatches().size() > 1 && diffLen > MIN_CURRENT_CONTINUATION && continuationLength > MIN_CURRENT_CONTINUATION_ABS)
				|| (compareResult.getMatches().size() == 1 && lastDSlen / realLength < FIRST_MATCH_MAX_PERCENT)) {
			if(LOG.isDbg()) {
				System.out.println("Adding current suggestion: " + continuation.toStringShort());
			}
			completedSign.addShape(continuation, CompletedSign.CompletionType.CURRENT_SUGGESTION, currentDrawShape, completedShape);
			extended = true;
		} else {
			if(LOG.isDbg()) {
				System.out.println("Recheck false, lastDSlen=" + lastDSlen + ", reallength=" + realLength);
			}
			extended = false;
		}
		return extended;
	}

	/** Try to change the protruding end point of the drawn line to adjust intersections */
	private void checkIntersectionsAndExtend() {
		// Each match is tried at its end and then at its start; the first accepted extension ends
		// the loop, so at most one suggestion is added.
		for(ShapeCompare compare : compareResult.getMatches()) {
			ComparableShape charShape = compare.getCharShape();
			// check if can continue both ends to the same intersection point or to the protruding end
			ComparableShape drawnShape = compare.getDrawingShape();
			Line drawnLine = new Line(drawnShape.getStart(), drawnShape.getEnd());
			// A negative expected length makes the whole drawn line the continuation, and
			// IntersectionCondition.All lets the hit lie anywhere on the other shapes; expected
			// intersection points are not used here.
			PointF newEnd = extendExistingShape(drawnLine, completedSign, -1f, charShape, IntersectionCondition.All, false, true);
			Line newLine = new Line(drawnShape.getEnd(), newEnd); 
			float lineLen = newLine.getLength();
			// The extension must be a large enough share of the result and lie beyond the drawn
			// line: drawn 80 plus extension 20 gives 0.2, compared with
			// MIN_EXISTING_SHAPE_CONTINUATION.
			float relativeLength = lineLen/(drawnLine.getLength() + lineLen);
			if(relativeLength > MIN_EXISTING_SHAPE_CONTINUATION && !PointUtils.isOnSegment(drawnLine, newEnd)) {
				// great, we've found
				completedSign.addShape(new Multiline(new Line[]{new Line(drawnShape.getEnd(), newEnd)}), 
						CompletedSign.CompletionType.SUGGESTION, drawnShape, new Multiline(new Line[]{new Line(drawnShape.getStart(), newEnd)}));
				break;
			}
			// Same test at the other end, by reversing the drawn line so that its end is the drawn
			// start.
			Line reversedDrawnLine = new Line(drawnShape.getEnd(), drawnShape.getStart());
			PointF newStartPoint = extendExistingShape(reversedDrawnLine, completedSign, -1f, charShape, IntersectionCondition.All, 
					false, false);
			Line extensionFromStart = new Line(drawnShape.getStart(), newStartPoint);
			float extensionFromStartLength = extensionFromStart.getLength();
			float relativeLengthFromStart = extensionFromStartLength/(reversedDrawnLine.getLength() + extensionFromStartLength);
			if(relativeLengthFromStart > MIN_EXISTING_SHAPE_CONTINUATION && !PointUtils.isOnSegment(reversedDrawnLine, newStartPoint)) {
				// great, we've found
				completedSign.addShape(new Multiline(new Line[]{extensionFromStart}), 
						CompletedSign.CompletionType.SUGGESTION, drawnShape, new Multiline(new Line[]{new Line(drawnShape.getEnd(), newStartPoint)}));
				break;
			}
		}
	}

	/**
	 * Computed on first use with the current match excluded, so the shape still being drawn does
	 * not set the scale; with no other match the coefficient stays 1.
	 */
	public float getScalingCoefficient() {
		if (scalingCoefficient < 0) {
			ShapeCompare currentMatch = compareResult.findMatch(currentDrawShape);
			recalculateScalingCoefficient(currentMatch);
			
		}
		return scalingCoefficient;
	}

	/**
	 * Resets the coefficient to 1, then takes the ratio of the first match in list order that is
	 * not the excluded one; later matches are ignored.
	 */
	public float recalculateScalingCoefficient(ShapeCompare currentMatch) {
		scalingCoefficient = 1f;
		for (ShapeCompare match : compareResult.getMatches()) {
			if (currentMatch == null || !match.equals(currentMatch)) {
				float csl = match.getCharShape().getLength();
				float dsl = match.getDrawingShape().getLength();
				// use the coefficient of the first match only
				scalingCoefficient = csl / dsl;
				break;
			}
		}
		return scalingCoefficient;
	}

	public ShapeCompare getCurrentMatch() {
		return currentMatch;
	}

	public List<ComparableShape> getMissingMatches() {
		return missingMatches;
	}

	/**
	 * Returns the first missing shape in list order whose start or end equals the point within
	 * float tolerance; a shape ending there is reverted so the result always starts at the point,
	 * and null means no shape touches it.
	 */
	protected ComparableShape findNextMissingShapeToDraw(PointF lastPointCurrentShape) {
		for(ComparableShape shape : missingMatches) {
			if(PointUtils.floatsEqual(shape.getStart(), lastPointCurrentShape)) {
				if(LOG.isDbg()) {
					System.out.println("Find a missing match starts from last drawing point: "
							+ shape.toStringShort());
				}
				return shape;
			}
			if(PointUtils.floatsEqual(shape.getEnd(), lastPointCurrentShape)) {
				if(LOG.isDbg()) {
					System.out.println("Find a missing match ends in last drawing point: "
							+ shape.toStringShort());
				}
				shape = (ComparableShape) shape.revert();
				return shape;
			}
		}
		if(LOG.isDbg()) {
			System.out.println("No missing hints with start or end point found");
		}
		return null;
	}
	
	protected ComparableShape findNextMissingMatch() {
		ComparableShape shape;
		// No ordering or distance is considered; the list's first entry is the hint.
		if (!missingMatches.isEmpty()) {
			shape = missingMatches.get(0);
			if(LOG.isDbg()) {
				System.out.println("Give a next missing match as hint: " + shape.toStringShort());
			}
		} else {
			if(LOG.isDbg()) {
				System.out.println("No missing matches");
			}
			shape = null;
		}
		return shape;
	}

	public void setAcceptedDrawingArea(AcceptedDrawingArea acceptedDrawingArea) {
		this.acceptedDrawingArea = acceptedDrawingArea;
		if(LOG.isDbg()) {
			System.out.println("Setting accepted drawing area: " + acceptedDrawingArea);
		}
	}
	
	private boolean isAccepted(PointF point) {
		// Without an area, every point counts as accepted.
		return acceptedDrawingArea == null || acceptedDrawingArea.isAccepted(point);
	}
	
	/**
	 * Defaults: the intersection must lie on existing segments, expected intersections are
	 * allowed, and the direction is treated as the same.
	 */
	private PointF extendExistingShape(Line currentExistingLine, CompletedSign completedSign,
			float expectedLen, ComparableShape charShape) {
        return extendExistingShape(currentExistingLine, completedSign, expectedLen, charShape,
				IntersectionCondition.Segments, true, true);
	}

    /**
     * Finds where a line should end. When expectedLen is positive, the continuation runs from the
     * line's end to the end of the line cut or extended to expectedLen; otherwise it is the whole
     * line. Each intersection that the char shape has with drawn shapes gives an expected point on
     * the drawn shape and possibly a real hit. The candidate with the largest relative distance
     * wins, the line is stretched so that the candidate sits at that fraction, and the end is
     * snapped and clipped. Without a candidate, the continuation's own end is used; the existing
     * end is the final fallback.
     */
    private PointF extendExistingShape(Line currentExistingLine, CompletedSign completedSign,
			float expectedLen, ComparableShape charShape, IntersectionCondition existingShapeCondition,
			boolean calculateExpectedIntersections, boolean sameDirection) {
		Line continuation;
		if (expectedLen > 0) {
			Line extendedLine = ShapeUtils.cutOrExtendLine(currentExistingLine, expectedLen);
			continuation = new Line(currentExistingLine.getEnd(), extendedLine.getEnd());
		} else {
			// line in full length
			continuation = currentExistingLine;
		}
		PointF bestIntersection = null;
		float relativeDistance = 0f;
		List<MetaSign.ShapeIntersection> intersections = completedSign.getAllDrawnShapesWithIntersections(charShape);
		if(LOG.isDbg()) {
			System.out.println("Found " + intersections.size()
				 + " intersections with " + charShape);
		}
		if (!intersections.isEmpty()) {
			for (MetaSign.ShapeIntersection intersect : intersections) {
				List<LineIntersection> lineIntersections = intersect.getLineIntersection();
				Multiline intersectedShapeAsLine = intersect.getIntersectedShape().getAsLine();
				CompositeShape<Line> adjustedIntersectedLine = LineIntersection
						.adjustFromHighestToLowestEnd(intersectedShapeAsLine);
                for (LineIntersection intersection : lineIntersections) {
					// The expected point lies on the drawn intersected shape, ordered from highest
					// to lowest end, at the same relative position as the intersection on the char
					// shape.
					PointF expectedIntersection = ShapeUtils.cutOrExtendLine(adjustedIntersectedLine, 
							adjustedIntersectedLine.getLength() * 
							intersection.getRelativeDistanceToHighestEndIntersected()).getEnd();

					// Only the first segment of the intersected shape is tested, with the
					// continuation taken forward from its direction.
					PointF realIntersection = IntersectionUtils.findIntersection(continuation,
	                		intersectedShapeAsLine.getShape(0), 
	                		IntersectionCondition.Forwarding, 
	                		existingShapeCondition);
					if(LOG.isDbg()) {
						LOG.d("Checking " + intersection + ", expectedIntersection=" 
								+ expectedIntersection + ", realIntersection=" + realIntersection);
					}
					if(realIntersection!=null && isAccepted(realIntersection)) {
						float realDistance = PointUtils.calculateDistance(realIntersection, 
								expectedIntersection);
						// A real hit is used only when it is within MAX_DST_INTERSECTION of where
						// the char geometry says the intersection should be.
						if(realDistance < MAX_DST_INTERSECTION) { 
							float relativeDistance2;
							// The char position is flipped when the continuation does not run from
							// highest to lowest end, so every candidate is measured in the same
							// direction as the continuation.
							if (LineIntersection.isFromHighestToLowestEnd(continuation)) {
								relativeDistance2 = intersection.getRelativeDistanceToHighestEnd();
							} else {
								relativeDistance2 = 1f - intersection.getRelativeDistanceToHighestEnd();
							}
							// A candidate replaces the best one when its relative distance is not
							// smaller, so with equal values the later one wins.
							if (PointUtils.ge(relativeDistance2, relativeDistance)) {
								// real intersection is nearer to start point
								if(!PointUtils.floatsEqual(realIntersection, currentExistingLine.getStart())) {
									bestIntersection = realIntersection;
									relativeDistance = relativeDistance2;
								}
							}
						}
					} else if(calculateExpectedIntersections && isAccepted(expectedIntersection)) {
						if(ShapeUtils.isSameDirection(currentExistingLine, new Line(currentExistingLine.getEnd(), expectedIntersection))) {
							float relativeDistance2;
							// TODO we want to be sure, that angle is the same. We nead a coefficient, now we check only direction for distnce calculation
							if (LineIntersection.isFromHighestToLowestEnd(continuation)) {
								relativeDistance2 = intersection.getRelativeDistanceToHighestEnd();
							} else {
								relativeDistance2 = 1f - intersection.getRelativeDistanceToHighestEnd();
							}
							if (PointUtils.ge(relativeDistance2, relativeDistance)) {
								// expected intersection is nearer to start point
								if(!PointUtils.floatsEqual(expectedIntersection, currentExistingLine.getStart())) {
									bestIntersection = expectedIntersection;
									relativeDistance = relativeDistance2;
								}
							}
						} else {
							if(LOG.isDbg()) {
								LOG.d(" direction for expected intersection.");
							}
						}
					}
				}
			}
		}
		if (bestIntersection != null) {
			if (LOG.isDbg()) {
				System.out.println("Best intersection " + bestIntersection);
			}
			// At 0 the division would be undefined, and at 1 the candidate already is the end, so
			// no stretching is done in either case.
			if (!PointUtils.floatsEqual(relativeDistance, 1f) && !PointUtils.nullEqual(relativeDistance)) {
				Line adjustedContinuation = new Line(currentExistingLine.getStart(),
						bestIntersection);
				// The candidate marks the given fraction of the full line: a candidate 30 units
				// from the start at relative distance 0.5 puts the end 60 units from the start.
				float len = adjustedContinuation.getLength() / relativeDistance;
				Line cutContinuation = ShapeUtils.cutOrExtendLine(adjustedContinuation, len);
				bestIntersection = cutContinuation.getEnd();

				// A stretched end that still lies on the existing line would not extend it, so the
				// candidate is dropped and the fallback below is used.
				if (PointUtils.isOnSegment(currentExistingLine, bestIntersection)) {
					if(LOG.isDbg()) {
						System.out.println("Best intersection is on existing line: "
							+ currentExistingLine.toStringShort() + ", " + bestIntersection.toShortString());
					}
					bestIntersection = null;
				} else {
					bestIntersection = adjustToSameDrawnXorY(charShape, cutContinuation, sameDirection);
					if (acceptedDrawingArea != null ) {
						if(!acceptedDrawingArea.isAccepted(bestIntersection)) {
							// When clipping returns null, the result is null here and the fallback
							// below is used.
							bestIntersection = acceptedDrawingArea.adjustEndToBeAccepted(cutContinuation);
							if(LOG.isDbg()) {
								LOG.d("Adjust to drawing area bounds: " + bestIntersection);
							}
						}
					}
				}
			}
		}
		if (bestIntersection == null) {
			// Fallback without a usable intersection: snap the continuation's end, and clip it to
			// the area only if it lies outside.
			bestIntersection = adjustToSameDrawnXorY(charShape, continuation, sameDirection);
			if (acceptedDrawingArea != null ) {
				if(!acceptedDrawingArea.isAccepted(bestIntersection)) {
					Line continuationToBound = new Line(continuation.getStart(), bestIntersection);
					bestIntersection = acceptedDrawingArea.adjustEndToBeAccepted(continuationToBound);
					if(LOG.isDbg()) {
						LOG.d("Adjust to drawing area bounds(" + acceptedDrawingArea + "): " + bestIntersection);
					}
				}
			}
		}
		if (bestIntersection == null) {
			// Guarantees a point even when clipping found none: the line is then left unchanged.
			bestIntersection = currentExistingLine.getEnd();
		}
		if (LOG.isDbg()) {
			System.out.println("Returning best intersection " + bestIntersection);
		}
		return bestIntersection;
	}

	/**
	 * Tries Y first and returns at once when Y snaps, so X is only tried when Y has no candidate
	 * or its snap is rejected. A snap is kept only if the snapped line is more than
	 * MIN_REL_DIFF_EXPECTED_TO_THE_SAME of the continuation's length: 45 against 50 gives 0.9.
	 */
	private PointF adjustToSameDrawnXorY(ComparableShape charShape, Line continuation, boolean sameDirection) {
		PointF result = continuation.getEnd();
		if(LOG.isDbg()) {
			System.out.println("Trying to adjust X and Y: " + result.toShortString() + ", " + continuation.toStringShort());
		}
		Float newY = completedSign.adjustEndpointUsingDrawnShapeWithSameY(charShape,
				continuation, MAX_SAME_X_OR_Y_DRAWN_ENDPOINT, sameDirection);
		if (newY != null) {
			Line newLine = ShapeUtils.cutOrExtendLineToY(continuation, newY);
			float relativeDiff = newLine.getLength() / continuation.getLength();
			if (relativeDiff > MIN_REL_DIFF_EXPECTED_TO_THE_SAME) {
				result = newLine.getEnd();
				if (LOG.isDbg()) {
					System.out.println("Y adjusted to the same: " + result);
				}
				return result;
			} else {
				if(LOG.isDbg()) {
					System.out.println("Leave the Y, Y not adjusted to the same: " + newLine + ", relativeDiff: " + relativeDiff);
				}
			}
		}
		Float newX = completedSign.adjustEndpointUsingDrawnShapeWithSameX(charShape,
				continuation, MAX_SAME_X_OR_Y_DRAWN_ENDPOINT, sameDirection);
		if (newX != null) {
			Line newLine = ShapeUtils.cutOrExtendLineToX(continuation, newX);
			float relativeDiff = newLine.getLength() / continuation.getLength();
			if (relativeDiff > MIN_REL_DIFF_EXPECTED_TO_THE_SAME) {
				result = newLine.getEnd();
				if (LOG.isDbg()) {
					System.out.println("X adjusted to the same: " + result);
				}
			} else {
				if(LOG.isDbg()) {
					System.out.println("Leave the X, X not adjusted to the same: " + newLine + ", relativeDiff: " + relativeDiff);
				}
			}
		}
		return result;
	}

	/** Find continuation from the end */
	private ComparableShape findNextUsingExistingEndPoints(ShapeCompare compare,
			boolean onlyDrawingDirection) {
		// Index 0 holds the char endpoint that matches the drawn end; index 1, used only when both
		// ends are searched, holds the opposite char endpoint.
		PointF[] endPoints = new PointF[onlyDrawingDirection ? 1 : 2];
		boolean sameDirection = ShapeUtils.isSameDirection(compare.getCharShape(),
				compare.getDrawingShape());
		// When the drawn shape runs against the char shape, the char start corresponds to the
		// drawn end.
		if (sameDirection) {
			// same direction
			endPoints[0] = compare.getCharShape().getEnd();
			if (!onlyDrawingDirection) {
				endPoints[1] = compare.getCharShape().getStart();
			}
		} else {
			// reverse direction
			endPoints[0] = compare.getCharShape().getStart();
			if (!onlyDrawingDirection) {
				endPoints[1] = compare.getCharShape().getEnd();
			}
		}
		for (int i = 0; i < endPoints.length; i++) {
			// The first endpoint that touches a missing shape decides the result; an endpoint
			// without one passes the search to the next.
			ComparableShape nextCharShape = findNextMissingShapeToDraw(endPoints[i]);
			if (nextCharShape != null) {
				if(LOG.isDbg()) {
					System.out.println("Give a common point missing match as hint: "
							+ nextCharShape.toStringShort());
				}
				PointF drawingEndpoint;
				// Index 0 pairs with the drawn end and index 1 with the drawn start, matching how
				// endPoints was filled.
				if (i == 0) {
					drawingEndpoint = compare.getDrawingShape().getEnd();
				} else {
					drawingEndpoint = compare.getDrawingShape().getStart();
				}
				// translate the next char shape to the point transparently to the user
				ComparableShape nextShape = (ComparableShape) nextCharShape.transform(nextCharShape
					.getStart().minus(drawingEndpoint), 1, true/* true new shape */);

				// A line-based missing shape becomes a single straight line from the drawn
				// endpoint, whatever its segment count, with its end found by extendExistingShape
				// at the char length divided by the scaling coefficient.
				if (nextShape instanceof Multiline) {
					PointF nextShapeEnd = nextShape.getEnd();
					Line currentExistingLine = new Line(drawingEndpoint, nextShapeEnd);
					if (acceptedDrawingArea != null && !acceptedDrawingArea.isAccepted(nextShapeEnd)) {
						nextShapeEnd = acceptedDrawingArea.adjustEndToBeAccepted(currentExistingLine);
						if(nextShapeEnd == null) {
							LOG.d("Next shape end cant be adjusted: " + currentExistingLine);
							// The end cannot be brought into the area, so this endpoint is
							// abandoned and the next one, if any, is tried.
							continue;
						}
						currentExistingLine.setEnd(nextShapeEnd);
					}
					PointF newEndpoint = extendExistingShape(currentExistingLine, completedSign, 
							nextCharShape.getLength()/ getScalingCoefficient(),
						nextCharShape);
					return new Multiline(new Line[] { new Line(drawingEndpoint, newEndpoint) });
				} else {
					// an arc
					Arc continuation = (Arc) nextShape;
					// The arc is scaled about the origin into drawing size, then moved back by the
					// offset between its new start and the moved shape's start.
					continuation = continuation.transform(new PointF(0,0),
						1/ getScalingCoefficient(), true);
					Arc arc = continuation.transform(
						continuation.getStart().minus(nextShape.getStart()), 1, true);
					ComparableShape shape = arc;
					if (acceptedDrawingArea != null) {
						// The arc is always returned from here, adjusted to the area when one is
						// set.
						shape = acceptedDrawingArea.adjustArcToBeAccepted(arc);
					}
					return shape;
				}
			}
		}
		return null;
	}

	/** 
	 * Find continuation from the not yet drawn integer point of not drawn non-matched shape
	 * that intersects with matched drawn shape 
	 */
	private ComparableShape findNextUsingIntersections(ShapeCompare compare) {
		// Only the first line intersection of the first intersected shape whose start point is
		// accepted produces a result; every rejected start moves the search to the next
		// intersection.
		List<MetaSign.ShapeIntersection> intersections = completedSign
				.getAllNotDrawnShapesWithIntersections(compare.getCharShape());
		if (!intersections.isEmpty()) {
			ComparableShape matchedDrawingShape = compare.getDrawingShape();
			Multiline matchedDrawingShapeAsLine = matchedDrawingShape.getAsLine();
			CompositeShape<Line> adjustedMatchedDrawingShape = LineIntersection
					.adjustFromHighestToLowestEnd(matchedDrawingShapeAsLine);
			for (MetaSign.ShapeIntersection intersect : intersections) {
				List<LineIntersection> lineIntersections = intersect.getLineIntersection();
				ComparableShape intersectedShape = intersect.getIntersectedShape();
				Multiline intersectedShapeAsLine = intersectedShape.getAsLine();
				CompositeShape<Line> adjustedIntersectedLine = LineIntersection
						.adjustFromHighestToLowestEnd(intersectedShapeAsLine);
				for (LineIntersection intersection : lineIntersections) {
					// Point on the drawn matched shape at the intersection's relative position,
					// the counterpart of the char intersection point.
					PointF drawingShapeIntersection = ShapeUtils.cutOrExtendLine(
							adjustedMatchedDrawingShape,
							adjustedMatchedDrawingShape.getLength()
									* intersection.getRelativeDistanceToHighestEnd()).getEnd();
					PointF firstLinePoint;
					// Parts of the intersected char line before and after the intersection, in
					// drawing size: length 100, relative 0.3 and coefficient 2 give 15 and 35.
					float linelen1 = adjustedIntersectedLine.getLength()
							* intersection.getRelativeDistanceToHighestEndIntersected()
							/ getScalingCoefficient();
					boolean linelen1Empty = PointUtils.nullEqual(linelen1);
					if (linelen1Empty) {
						firstLinePoint = intersection.intersectionPoint;
					} else {
						firstLinePoint = ShapeUtils.cutOrExtendLine(
								new Line(intersection.intersectionPoint, adjustedIntersectedLine
										.getStart()), linelen1).getEnd();
					}
					PointF secondLinePoint;
					float linelen2 = adjustedIntersectedLine.getLength()
							* (1f - intersection.getRelativeDistanceToHighestEndIntersected())
							/ getScalingCoefficient();
					boolean linelen2Empty = PointUtils.nullEqual(linelen2);
					if (linelen2Empty) {
						secondLinePoint = intersection.intersectionPoint;
					} else {
						secondLinePoint = ShapeUtils.cutOrExtendLine(
								new Line(intersection.intersectionPoint, adjustedIntersectedLine
										.getEnd()), linelen2).getEnd();
					}
					// When the intersection is at the line's end, the line is built from that end
					// back toward the start, so it never starts at the intersection with a
					// zero-length part.
					Line charlineToIntersection;
					if (linelen2Empty) {
						charlineToIntersection = new Line(secondLinePoint, firstLinePoint);
					} else {
						charlineToIntersection = new Line(firstLinePoint, secondLinePoint);
					}

					// Shifted by the offset between the char intersection point and the matching
					// point on the drawn shape, so the hint crosses the drawn shape where
					// expected.
					Line movedCharLineToIntersection = charlineToIntersection.transform(
							intersection.intersectionPoint.minus(drawingShapeIntersection), 1, true);
					PointF newStartpoint = movedCharLineToIntersection.getStart();
					// A start outside the area is moved onto the area boundary only if that moves
					// it no more than MAX_ADJUSTABLE_DISTANCE.
					if(!isAccepted(newStartpoint) && acceptedDrawingArea!=null) {
						PointF pointAtBound = acceptedDrawingArea.adjustEndToBeAccepted(
								movedCharLineToIntersection.revert());
						if (pointAtBound != null
								&& PointUtils.calculateDistance(pointAtBound, newStartpoint) <= MAX_ADJUSTABLE_DISTANCE) {
							newStartpoint = pointAtBound;
						}
					}
					if(!isAccepted(newStartpoint)) {
						// start point outside the drawing area, try the next intersection
						continue;
					}
					// Full-length extension toward intersections with the drawn shapes, using the
					// default intersection rules.
					PointF newEndpoint = extendExistingShape(movedCharLineToIntersection, completedSign, 
						-1f, intersectedShape);
					Line continuationLine = new Line(newStartpoint, newEndpoint);
					PointF newEnd = continuationLine.getEnd();
					PointF newStart = continuationLine.getStart();
					// Endpoint snapping: with a part before and none after the intersection, only
					// the end is snapped. The block below resnaps both ends whenever a part after
					// the intersection exists. With both parts empty, neither end is snapped.
					if (!linelen1Empty) {
						// the end intersection is not in the first point
						if (linelen2Empty) {
							// change the end
							// find the best new end
							newEnd = adjustToSameDrawnXorY(intersectedShape, continuationLine, true);
						} else {
							// change the start
							newStart = adjustToSameDrawnXorY(intersectedShape, continuationLine
									.revert(), false);
						}
					}
					if (!linelen2Empty) {
						// the end intersection is not in the last point
						// change the start and the end
						newEnd = adjustToSameDrawnXorY(intersectedShape, continuationLine, true);
						newStart = adjustToSameDrawnXorY(intersectedShape, continuationLine
								.revert(), false);
					}
					Line reorientedLine = new Line(newStart, newEnd);
					// The hint is turned to follow the intersected char shape's direction.
					if (!ShapeUtils.isSameDirection(reorientedLine, intersectedShape)) {
						reorientedLine = reorientedLine.revert();
					}

					return new Multiline(new Line[] { reorientedLine });
				}
			}
		}
		return null;
	}

	public void setCompareMaxTimeChecker(CompareMaxTimeChecker compareMaxTimeChecker) {
		this.compareMaxTimeChecker = compareMaxTimeChecker;
	}

	/**
	 * Checks only when a checker was set; completeSign calls this between stages.
	 */
	private void checkTime() throws CompareMaxTimeExceededException {
		if(compareMaxTimeChecker!=null) {
			compareMaxTimeChecker.checkTime();
		}
	}
}
