/*
 * Replaces chains of short line segments in a Sign with arcs and shorter multilines.
 * replaceWithArcs can first split each multiline at sharp corners (desegmentUsingBigAngle), then
 * runs desegmentWithArc on every multiline. desegmentWithArc calls checkForArc in a loop; each
 * call removes the lines it consumed from the front of a shared working list and returns either an
 * Arc or a Multiline. spreadArc then grows the longest arc into neighbouring shapes through
 * checkForArcContinuation and checkForArcContinuationWithStep, leaving unmatched tails. Arc
 * geometry comes from getArcBounds, which fits ellipse bounds to sample points, scores them with
 * calculateDeviation2 and may shrink them with shrinkArc; most thresholds are read from Conf.
 */
package eu.fenteno.mw.analyze;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.IntersectionCondition;
import eu.fenteno.mw.shapes.util.IntersectionUtils;
import eu.fenteno.mw.shapes.util.L;
import eu.fenteno.mw.shapes.util.PeMo;
import eu.fenteno.mw.shapes.util.PointAngle;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements functions turning a multiline into basic shapes: 
 * lines and arcs.
 */
public class ArcApproximation {

    public static final float DEVIATION_BORDER = 0.2F;
	private static final L LOG = L.getLog(ArcApproximation.class.getSimpleName());

	/**
	 * Used in three ways: as the neighbour window in maxDiffReached, as the angle step in degrees
	 * (±2) when extending an arc in checkForArcContinuation, and as the range of start-angle
	 * offsets (-2 to 2, five tries) in getArcBounds.
	 */
	private static final int ADJUSTMENT_STEP_COUNT_START = 2;
	private static final int ADJUSTMENT_STEP_COUNT_SWEEP = 0;

	/**
	 * Each index j maps to bit 1 << j in the mask built by calculateSweepAngle. Index 0 is set by
	 * any step that turns in the arc's direction; the others are set when a step crosses that
	 * angle. All five bits set (mask 31) counts as one full round.
	 */
	private static final float[] checkPoints = new float[] { 0.0F, 90.0F, 180.0F, 270.0F, 360.0F };

	/**
	 * Returns a sign in which all possible multilines are replaced by a chain of lines and arcs.
	 * 
	 * @param drawing
	 *            Original sign
	 * @return Manipulated sign
	 */
	public final Sign replaceWithArcs(Sign drawing) {
		// With desegmentBeforeArc false, the working copy is made with the Sign copy constructor
		// and no splitting happens.
		return replaceWithArcs(drawing, false);
	}

	/**
	 * Returns a sign in which all possible multilines are replaced by
	 * a chain of lines and arcs.
	 * @param drawing Original sign
	 * @param desegmentBeforeArc true if desegmentUsingBigAngle must be performed before
	 * @return Manipulated sign
	 */
	public final Sign replaceWithArcs(Sign drawing,
			boolean desegmentBeforeArc) {
		// With desegmentBeforeArc true, every shape of the drawing must be a Multiline, because
		// desegmentUsingBigAngle casts each one.
		Sign copy;
		if (desegmentBeforeArc)
			copy = desegmentUsingBigAngle(drawing);
		else
			copy = new Sign(drawing);
		// The size is read on every pass because a multiline can be replaced by several shapes.
		// Replacement shapes after the first are visited by later passes, so a Multiline among
		// them goes through desegmentWithArc again.
		for (int i = 0; i < copy.getShapeList().size(); i++) {
			ComparableShape cs = copy.getShapeList().get(i);
			if (cs instanceof Multiline) {
				// null means no arc was found, so the multiline stays unchanged.
				List<ComparableShape> desegmented = desegmentWithArc((Multiline) cs);
				if (desegmented != null) {
					copy.getShapeList().remove(i);
					copy.getShapeList().addAll(i, desegmented);
				}
			}
		}

		return copy;
	}

	/**
	 * Separates the multiline using the arcs first and lines after.
	 * 
	 * @param shapes Original multiline
	 * @return List with arcs and lines
	 */
	public final List<ComparableShape> desegmentWithArc(
			CompositeShape<Line> shapes) {

		List<ComparableShape> result = new ArrayList<ComparableShape>();
		// A copy, because checkForArc removes consumed lines from the front of this list.
		List<Line> lines = new ArrayList<Line>(shapes.getShapes());

		boolean arcFound = false;
		// The loop ends only because each checkForArc call removes the lines it consumed;
		// checkForArc removes at least one line when it returns a multiline.
		while (lines.isEmpty() == false) {
			ComparableShape cs = checkForArc(lines);
			// Consecutive multiline results are merged into the previous one, so the lines between
			// two arcs form a single chain. This changes the Multiline already in the result.
			if (cs instanceof Multiline && result.isEmpty() == false
					&& result.get(result.size() - 1) instanceof Multiline) {
				Multiline multiline = (Multiline) result.get(result.size() - 1);
				multiline.addShapes(((Multiline) cs).getShapes());
			} else {
				result.add(cs);
			}
			// A multiline that directly follows an arc is flagged as an arc tail. This runs after
			// every step, so a merged multiline keeps or gets the flag.
			if (result.size() > 1
					&& result.get(result.size() - 1) instanceof Multiline
					&& result.get(result.size() - 2) instanceof Arc) {
				((Multiline) result.get(result.size() - 1))
						.addFlag(Multiline.FLAG_ARC_TAIL);
			}

			if (cs instanceof Arc)
				arcFound = true;
		}

		if (LOG.isDbg()) {
			System.out.println("desegmentWithArc:");
			for (ComparableShape sh : result)
				System.out.println(sh.toStringShort());
		}

		if (arcFound) {
			// spreadArc changes the result list in place: it replaces the arc and removes or
			// shortens neighbouring shapes.
			boolean changed = spreadArc(result);
			if (changed) {
				if (LOG.isDbg()) {
					System.out.println("Arc spread complete, result arc: "
							+ result);
					for (ComparableShape sh : result)
						System.out.println(sh.toStringShort());
				}
			}
		}

		// null tells replaceWithArcs to keep the original multiline.
		if (!arcFound)
			result = null;
		return result;
	}

	/**
	 * Checks if the first shape of the given list of lines is an arc.
	 * @return Arc (if found) or a multiline
	 */
	public ComparableShape checkForArc(List<Line> lines) {
		List<ArcLine> arcLines = new ArrayList<ArcLine>(); // lines used for
															// arced multiline
		int j;
		List<ArcLine> diffs = calculateLineDiffs(lines); // angles between
															// lines
		float plusLen = 0, minusLen = 0, correctionLen = 0;
		boolean notArc = false;
		// With maxNotedAngleAware false, this is the summed length of every line in the list.
		float totalLength = getLength(diffs, false);

		// max length of the line which is guaranteed to mach up with the arc
		// channel
		float maxLen = Conf.getF("MAX_ALLOWED_SUM_MISSMATCHED_PCT")
				* totalLength / 100.0F;
		float maxCorrectionLength = 1.0f * totalLength;
		PeMo.start("analyzeDiffs");
		for (j = 0; j < diffs.size(); j++) {
			ArcLine diff = diffs.get(j);
			ArcLine prevDiff;
			if (j > 0)
				prevDiff = diffs.get(j - 1);
			else
				prevDiff = null;
			// Stops when the length-weighted turn around j, or a single large turn not undone by
			// the turns right after it, is too big.
			if (maxDiffReached(diffs, j, ADJUSTMENT_STEP_COUNT_START)) {
				if (LOG.isDbg()) {
					System.out
							.println("Max angle diff reached: "
									+ diff.diffAngle
									+ ", "
									+ (prevDiff != null ? prevDiff.diffAngle
											: null) + ", j: " + j);
				}
				break;
			}

			// Stops at a nearly straight stretch: the next 0.3 units of length with almost no
			// weighted turn. The 6 is not used by minDiffReached.
			if (minDiffReached(
					diffs,
					j,
					6,
					0.30f)) {
				if (LOG.isDbg()) {
					System.out
							.println("Min angle diff reached: "
									+ diff.diffAngle
									+ ", "
									+ (prevDiff != null ? prevDiff.diffAngle
											: null));
				}
				break;
			}

			boolean direction;
			// The first diff always has a turn of 0, so its direction is taken from the second
			// diff; a single line counts as turning with the positive sense.
			if (j != 0)
				direction = getDirection(diff.diffAngle);
			else if (diffs.size() > 1)
				direction = getDirection(diffs.get(1).diffAngle);
			else
				direction = true;

			boolean neighbDir1 = direction;
			boolean neighbDir2 = direction;

			// Only interior diffs look at real neighbours. The first and last diffs keep their own
			// direction for both neighbours, so they are never CORRECTION.
			if (j > 0 && j < diffs.size() - 1) {
				neighbDir1 = getDirection(diffs.get(j - 1).diffAngle);
				neighbDir2 = getDirection(diffs.get(j + 1).diffAngle);
			}

			// Tentative sums: a diff that fails the checks below must not change the totals, so
			// they are committed only after it is accepted.
			float _plusLen = plusLen, _minusLen = minusLen, _correctionLen = correctionLen;
			// A diff is a correction when it turns against both neighbours. Example: directions
			// PLUS, MINUS, PLUS make the middle diff a correction, and its length goes to
			// correctionLen instead of minusLen.
			if ((direction ^ neighbDir1) & (direction ^ neighbDir2)) {
				diff.type = ArcLineType.CORRECTION;
				_correctionLen = correctionLen + diff.length;
			} else if (direction) {
				diff.type = ArcLineType.PLUS;
				_plusLen = plusLen + diff.length;
			} else {
				diff.type = ArcLineType.MINUS;
				_minusLen = minusLen + diff.length;
			}

			// Both turning directions exceed the budget once correction length is taken off, so
			// the lines wiggle both ways. j is the count of accepted diffs, so the arc and the
			// consumed lines end with the last diff that was accepted.
			if ((_plusLen - _correctionLen) > maxLen
					&& (_minusLen - _correctionLen) > maxLen) {
				if (LOG.isDbg()) {
					System.out.println("Over the max length, plusLen: "
							+ _plusLen + ", minLen: " + _minusLen + ", j: " + j
							+ ", maxLen: " + maxLen + ", diff: " + diff);
				}
				break;
			}

			if (_correctionLen > maxCorrectionLength) {
				if (LOG.isDbg()) {
					System.out
							.println("Over the max correction length, plusLen: "
									+ _plusLen
									+ ", minLen: "
									+ _minusLen
									+ ", j: "
									+ j
									+ ", maxLen: "
									+ maxLen
									+ ", diff: "
									+ diff
									+ ", correctionLen: "
									+ correctionLen);
				}

				break;
			}

			// Accepted diffs keep their order, so arcLines stays a prefix of diffs except for the
			// truncation done after the sweep angle is known.
			arcLines.add(diff);

			plusLen = _plusLen;
			minusLen = _minusLen;
			correctionLen = _correctionLen;
		}

		PeMo.stop();

		// The net turning length must reach the budget left after corrections. Example: maxLen 1,
		// correctionLen 0.2, plusLen 0.9, minusLen 0.3 gives 0.6 < 0.8, so the lines are not an
		// arc.
		if (Math.abs(plusLen - minusLen) < (maxLen - correctionLen)) {
			if (LOG.isDbg()) {
				System.out
						.println("Diff between plus and minus to small, plusLen: "
								+ plusLen
								+ ", minLen: "
								+ minusLen
								+ ", j: "
								+ j + ", maxLen: " + maxLen);
			}

			notArc = true;
		}

		float startAngle = 0;
		float sweepAngle = 0;
		ArcLine startLine = null;
		SweepAngle sa = null;

		if (LOG.isDbg()) {
			System.out.println("Minus: " + minusLen);
			System.out.println("Plus: " + plusLen);
			System.out.println("Correction: " + correctionLen);
		}

		PeMo.start("PlusMinusAnalysis");

		// The dominant direction wins; on a tie plusLen is used.
		if (minusLen > plusLen) {
			List<ArcLine> minusLines = getArcLinesForType(arcLines,
					ArcLineType.MINUS);

			if ((minusLines.size() == 0)
					|| (minusLines.size() < Conf.getI("MIN_SEGMENT_COUNT"))
					|| (minusLen < Conf.getF("MIN_ARC_LENGTH")))
				notArc = true;

			if (!notArc) {
				// The first line is put at the front so the arc begins where the multiline begins,
				// and its type is set to the arc's direction.
				minusLines.add(0, diffs.get(0));
				diffs.get(0).type = ArcLineType.MINUS;
				// The arc angle is perpendicular to the first line's direction: minus 90 for
				// clockwise turning. Example: a first line at 30 degrees gives -60.
				startAngle = minusLines.get(0).angle - 90;
				startLine = minusLines.get(0);
				sa = calculateSweepAngle(minusLines);
				sweepAngle = sa.sweepAngle;
			}
		} else {
			List<ArcLine> plusLines = getArcLinesForType(arcLines,
					ArcLineType.PLUS);
			if ((plusLines.size() == 0)
					|| (plusLines.size() < Conf.getI("MIN_SEGMENT_COUNT"))
					|| (plusLen < Conf.getF("MIN_ARC_LENGTH")))
				notArc = true;

			if (!notArc) {
				if (LOG.isDbg())
					System.out
							.println("First and last plus diffs: "
									+ plusLines.get(0) + ", "
									+ plusLines.get(plusLines.size() - 1));
				plusLines.add(0, diffs.get(0));
				diffs.get(0).type = ArcLineType.PLUS;
				// For positive turning the perpendicular is on the other side. Example: a first
				// line at 30 degrees gives 120.
				startAngle = 90 + plusLines.get(0).angle;
				sa = calculateSweepAngle(plusLines);
				sweepAngle = sa.sweepAngle;
				startLine = plusLines.get(0);

			}
		}

		PeMo.stop();

		// When the lines make a full round, nextRoundArcLine marks the line where the next round
		// starts. j is reset to its index in diffs so only the lines before it are consumed, and
		// arcLines is cut at the same place.
		if (sa != null && sa.nextRoundArcLine != null) {
			j = diffs.indexOf(sa.nextRoundArcLine);
			int j2 = arcLines.indexOf(sa.nextRoundArcLine);
			if (j2 != -1) {
				while (arcLines.size() > j2)
					arcLines.remove(arcLines.size() - 1);
			}
		}

		if (LOG.isDbg() && notArc == false) {
			System.out.println("Sweep angle: " + sweepAngle);
		}

		if ((Math.abs(sweepAngle) < Conf.getF("MIN_SWEEP_ANGLE"))
				&& (!notArc)) {
			notArc = true;

			if (LOG.isDbg()) {
				System.out
						.println("Sweep angle smaller than the limit: "
								+ sweepAngle);
			}
		}

		ComparableShape result = null;

		// Java's % keeps the sign, so -60 stays -60 and 450 becomes 90.
		startAngle = (startAngle) % 360;

		if (!notArc) {
			// The sample lines for fitting: the first, every step-th one and the last. Example: 25
			// lines give midLineCount 10 and step 2, so indices 0, 2, 4 ... 22 and 24 are used, 13
			// lines in all.
			List<ArcLine> aLines = getArcLinesForType(arcLines, minusLen > plusLen ? ArcLineType.MINUS
					: ArcLineType.PLUS);	
			int midLineCount = Math.min(10, aLines.size() - 2);
			int step = aLines.size() / midLineCount;
			List<ArcLine> midLines = new ArrayList<ArcLine>(midLineCount);
			midLines.add(aLines.get(0));
			if (step != 0) {
				for (int i = step; i <= (aLines.size() - step); i += step) {
					midLines.add(aLines.get(i));
				}
			}
			midLines.add(aLines.get(aLines.size() - 1));
			PeMo.start("getArcBounds");
			// getArcBounds throws when it finds no usable fit or the best deviation is above 0.3.
			// The fit is retried once from the end of the first line, and a second failure means
			// no arc.
			try {
				result = getArcBounds(startLine.start, startAngle,
					sweepAngle, midLines);
			} catch(IllegalArgumentException e) {
				if (LOG.isDbg()) {
					System.out.println("getArcBounds: " + e.toString());
				}
				try {
					result = getArcBounds(startLine.end, startAngle, sweepAngle , midLines);
				} catch(IllegalArgumentException e1) {
					notArc = true;
				}
			}
						
			// Check for max radius X or Y (handle only arcs not looking like lines)
			if (!notArc) {
				float w = result.getBounds().getWidth();
				float h = result.getBounds().getHeight();
				// Rejects arcs whose bounds are large in both directions, very wide with a height
				// above 2, or very tall with a width above 1.
				if (
						((w > Conf.getF("MAX_ARC_BOUNDS_WIDTH"))
								&& (h > Conf.getF("MAX_ARC_BOUNDS_HEIGHT")))
						||
						((w > Conf.getF("MAX_ARC_BOUNDS_WIDTH_ALONE"))
								&& (h > 2))
						||
						((w > 1)
								&& (h > Conf.getF("MAX_ARC_BOUNDS_HEIGHT_ALONE")))) {
					if (LOG.isDbg()) {
						System.out.println("Max arc bounds exceeded: " + result.getBounds());
					}		
					notArc = true;
				}
			}

			PeMo.stop();
		}
		if (!notArc) {
			((Arc) result).setOriginalShape(new Multiline(lines.subList(0, j)));
			if (LOG.isDbg()) {
				System.out.println("Return the arc: " + result);
			}

		}

		if (notArc) {
			// At least one line is consumed, so desegmentWithArc always makes progress.
			if (j == 0)
				j++;

			result = new Multiline(lines.subList(0, j));
			if (LOG.isDbg()) {
				System.out.println("Return the multiline: " + result + ", "
						+ lines.size() + " remains");
			}

		}

		// remove processed lines
		int remains = (lines.size() - j);
		// Removes the first j lines from the caller's list; desegmentWithArc relies on this to
		// advance.
		while (lines.size() > remains) {
			lines.remove(0);
		}

		return result;
	}

	/**
	 * Walks consecutive pairs of lines and, for each pair, sets the first unset check-point bit
	 * that the pair satisfies. A full mask or an absolute summed turn above 360 means a full
	 * circle: the sweep becomes ±360, with nextRoundArcLine marking where the repeat begins.
	 * Otherwise the sweep is derived from the first and last line angles.
	 */
	private SweepAngle calculateSweepAngle(List<ArcLine> arcLines) {
		ArcLineType arcType = arcLines.get(0).type;
		float totalDiffSum = 0;
		int checksSucceded = 0;
		ArcLine nextRoundArcline = null;
		boolean checked;
		for (int i = 0; i < arcLines.size() - 1; i++) {
			totalDiffSum += arcLines.get(i).diffAngle;
			ArcLine nextArcLine = arcLines.get(i + 1);
			float a1 = arcLines.get(i).angle;
			float a2 = nextArcLine.angle;
			for (int j = 0; j < checkPoints.length; j++) {
				// Bits that are already set are passed over. When all bits are set or the summed
				// turn exceeds 360, the current line is recorded as the start of the next round;
				// later pairs overwrite it.
				if (((1 << j) & checksSucceded) == 0) {
					checked = false;
					if (arcType == ArcLineType.PLUS) {
						if (j == 0) {
							if (a1 < a2)
								checked = true;
							else
								checked = false;
						} else {
							if ((a1 < checkPoints[j]) && (a2 > checkPoints[j]))
								checked = true;
							else
								checked = false;
						}
					} else {
						if (j == 0) {
							if (a1 > a2)
								checked = true;
							else
								checked = false;
						} else {
							if ((a1 > checkPoints[j]) && (a2 < checkPoints[j]))
								checked = true;
							else
								checked = false;
						}
					}

					if (LOG.isTrace()) {
						System.out.println(checkPoints[j] + ": " + a1 + ", "
								+ a2 + ", " + checked + ", " + (arcType));
					}

					if (checked) {
						// Only one bit is set per pair, so a single long step cannot complete
						// several check points at once.
						checksSucceded += 1 << j;
						if (LOG.isTrace()) {
							System.out.println(checkPoints[j] + ": " + a1 + ", "
									+ a2);
						}

						break;
					}
				} else if (((checksSucceded == ((1 << checkPoints.length) - 1))
						|| (Math.abs(totalDiffSum) > 360))) {
					// we have already checked one round
					nextRoundArcline = arcLines.get(i);
					if (LOG.isTrace())
						System.out.println("Starting next round: "
								+ checksSucceded + ", " + totalDiffSum
								+ ", arcLine: " + arcLines.get(i));
					break;
				}
			}
		}

		if (LOG.isTrace()) {
			System.out.println("totalDiffSum: " + totalDiffSum);
			System.out.println("checksSucceded: " + checksSucceded);
		}

		SweepAngle result;

		if ((Math.abs(totalDiffSum) > 360)
				|| (checksSucceded == ((1 << checkPoints.length) - 1))) {
			float sweepAngle;
			if (arcType == ArcLineType.MINUS)
				sweepAngle = -360;
			else
				sweepAngle = 360;
			result = new SweepAngle(sweepAngle);
			result.nextRoundArcLine = nextRoundArcline;
		} else {
			result = new SweepAngle(calculateSweepAngle(arcLines.get(0).angle,
					arcLines.get(arcLines.size() - 1).angle, arcType));
		}

		return result;
	}

	/**
	 * Turns two angles into a signed sweep: MINUS gives a value in [-360, 0], PLUS a non-negative
	 * value. Examples: MINUS from 90 to 30 gives -60, and from 30 to 90 gives -300; PLUS from 30
	 * to 90 gives 60, and from 90 to 30 gives 300.
	 */
	private float calculateSweepAngle(float startAngle, float endAngle,
			ArcLineType arcType) {
		float sweepAngle = startAngle - endAngle;
		if (arcType == ArcLineType.MINUS) {
			if (sweepAngle < 0) {
				sweepAngle += 360;
			}
			if (sweepAngle > 0)
				sweepAngle = -sweepAngle;
		} else {
			if (sweepAngle > 0)
				sweepAngle = 360 - sweepAngle;
			if (sweepAngle < 0)
				sweepAngle = -sweepAngle;
		}
		return sweepAngle;
	}

	private List<ArcLine> getArcLinesForType(List<ArcLine> lines,
			ArcLineType type) {
		List<ArcLine> result = new ArrayList<ArcLine>();
		for (ArcLine l : lines)
			if (l.type == type) {
				result.add(l);
			}

		if (LOG.isDbg()) {
			System.out.println("getArcLinesForType " + result.size() + " for "
					+ type + ", total: " + lines.size());
		}

		return result;
	}

	/**
	 * A zero turn counts as positive (PLUS).
	 */
	private static boolean getDirection(float angleDiff) {
		return !(angleDiff < 0);
	}

	/**
	 * Checks whether the angle change around the given index is too big to continue the arc.
	 * @param diffs Line diffs
	 * @param idx Index of the checked diff
	 * @param prevCount Number of neighbouring diffs to take into account
	 * @return true if the max angle difference is reached
	 */
	private boolean maxDiffReached(List<ArcLine> diffs, int idx, int prevCount) {

		// The window runs from up to prevCount diffs after idx back to prevCount diffs before it;
		// when idx < prevCount it only looks backwards. Example: idx 5 with prevCount 2 uses diffs
		// 7 down to 3. Index 0 is always skipped because its turn is 0.
		float weightedDiff = 0, sumLength = 0;
		int count = 0;
		int startIdx, i;

		if (idx < prevCount)
			startIdx = idx;
		else
			startIdx = Math.min(diffs.size() - 1, idx + prevCount);

		float sumDiffAngle = 0;

		for (i = startIdx; (i >= 0) && (i >= idx - prevCount)
				&& (i < diffs.size()); i--) {
			if (i != 0) {
				ArcLine diff = diffs.get(i);

				weightedDiff += diff.length * diff.diffAngle;
				if (i >= idx)
					sumDiffAngle += diff.diffAngle;
				sumLength += diff.length;
				count++;
			}
		}

		// For idx 0 nothing is counted, so both averages become NaN (float 0/0) and the test below
		// cannot be true.
		weightedDiff = weightedDiff / count;
		sumLength = sumLength / count;
		if (LOG.isDbg())
			System.out.println("maxDiff " + diffs.get(idx) + ", "
					+ weightedDiff + ", " + sumLength);

		if ((sumLength > Conf.getF("ALLOWED_MISSMATCHED_LENGTH"))
				&& (Math.abs(weightedDiff) > Conf
						.getF("ALLOWED_WEIGHTED_ANGLEDIFF"))) {
			if (LOG.isDbg())
				System.out.println("maxDiffReached: " + sumLength + ", "
						+ weightedDiff);
			return true;
		}

		// A single large turn stops the arc only when the turns that follow, up to prevCount * 2
		// diffs starting at idx, do not cancel it. Example: limit 30, +40 followed by -35 sums to
		// 5, which is below 10, so the arc continues.
		sumDiffAngle = diffs.get(idx).diffAngle;

		if (Math.abs(sumDiffAngle) > Conf.getF("ALLOWED_ANGLEDIFF")) {
			float sumDiffAngles = 0;
			for (i = idx; (i < diffs.size()) && (i < (idx + prevCount * 2)); i++)
				sumDiffAngles += diffs.get(i).diffAngle;

			if (LOG.isDbg())
				System.out.println("Big change " + sumDiffAngle
						+ ", sumDiffAngles: " + sumDiffAngles);

			if (Math.abs(sumDiffAngles) > (Conf.getF("ALLOWED_ANGLEDIFF") / 3)) {
				if (LOG.isDbg())
					System.out.println("Big change " + diffs.get(idx).diffAngle
							+ " with no change as next " + sumDiffAngles);
				return true;
			}
		}

		return false;
	}

	private boolean maxDiffReached2(List<ArcLine> diffs, int idx,
			float minLenToProof) {

		float weightedDiff = 0, sumLength = 0;
		int count = 0;
		List<ArcLine> selected = new ArrayList<ArcLine>();
		int startIdx, i;

		startIdx = idx;

		for (i = startIdx; (i < diffs.size()) && (sumLength < minLenToProof); i++) {
			if (i != 0) {
				ArcLine diff = diffs.get(i);

				selected.add(diff);

				weightedDiff += diff.diffAngle;
				sumLength += diff.length;
				count++;
			}
		}

		if (LOG.isDbg())
			System.out.println("maxDiff " + diffs.get(idx) + ", "
					+ weightedDiff + ", " + sumLength);

		if ((sumLength > minLenToProof / 3)
				&& (Math.abs(weightedDiff) > 75)) {
			if (LOG.isDbg())
				System.out.println("maxDiffReached: " + sumLength + ", "
						+ weightedDiff);
			return true;
		}

		return false;
	}

	/**
	 * Accumulates diffs forward from idx until minLengthToCheck is reached and reports a nearly
	 * straight stretch, with an absolute weighted turn under 0.2. nextCount is not read. At idx 0
	 * the turn is 0, so a first line longer than minLengthToCheck makes this true by itself.
	 */
	private boolean minDiffReached(List<ArcLine> diffs, int idx, int nextCount,
			float minLengthToCheck) {

		float weightedDiff = 0, sumLength = 0;
		int count = 0;

		int i;

		for (i = idx; (i < diffs.size()) && (sumLength < minLengthToCheck); i++) {
			ArcLine diff = diffs.get(i);

			weightedDiff += diff.length * diff.diffAngle;
			sumLength += diff.length;
			count++;
		}

		if (LOG.isDbg())
			System.out.println("minDiff " + diffs.get(idx) + ", "
					+ weightedDiff + ", " + sumLength + ", " + count);

		if ((sumLength > minLengthToCheck)
				&& (Math.abs(weightedDiff) < 0.2F)) {
			if (LOG.isDbg())
				System.out.println("minDiffReached: " + sumLength + ", "
						+ weightedDiff);
			return true;
		}

		return false;
	}

	/**
	 * Walks from idx in the direction of step (1 or -1) over turns under 20 degrees until 0.5
	 * units of length are collected. The stretch is a line when it is longer than 0.5 and its net
	 * turn stays under 20 degrees. An idx outside the list gives false.
	 */
	private boolean looksLikeALine(int idx, List<ArcLine> diffs, int step) {
		final float LINE_DIFF_LIMIT = 20.0F;
		final float LINE_LEN_LIMIT = 0.5F;

		float sumLineLength = 0;
		float sumLineDiff = 0;

		for (int i = idx; (i >= 0) && (i < diffs.size())
				&& (sumLineLength < LINE_LEN_LIMIT); i += step) {
			ArcLine diff = diffs.get(i);
			if (Math.abs(diff.diffAngle) < LINE_DIFF_LIMIT) {
				sumLineLength += diff.length;
				sumLineDiff += diff.diffAngle;
			} else {
				break;
			}
		}

		if (LOG.isDbg()) {
			System.out.println("Checking long line: " + sumLineLength + ", "
					+ sumLineDiff);
		}

		if ((sumLineLength > LINE_LEN_LIMIT)
				&& (Math.abs(sumLineDiff) < LINE_DIFF_LIMIT)) {
			if (LOG.isDbg()) {
				System.out.println("Long line found " + sumLineLength + ", "
						+ sumLineDiff);
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns the summed length of the given lines.
	 * @param lines Shape parts
	 * @param maxNotedAngleAware true if only lines with a diff angle above MAX_NOTED_ANGLE must be summed
	 */
	private float getLength(List<ArcLine> lines, boolean maxNotedAngleAware) {
		float result = 0;
		for (int i = 0; i < lines.size(); i++) {
			float len = lines.get(i).length;
			if ((Math.abs(lines.get(i).diffAngle) > Conf
					.getF("MAX_NOTED_ANGLE"))
					|| (maxNotedAngleAware == false)) {
				result += len;
			}
		}

		return result;
	}

	/**
	 * Searches for arc parts and combines them
	 * @param shapes Shapes to process
	 * @return true if changes were made
	 */
	public boolean spreadArc(List<ComparableShape> shapes) {
		int arcIdx = -1;
		float maxLen = -1;
		int totalArcs = 0;

		for (int i = 0; i < shapes.size(); i++) {
			ComparableShape shape = shapes.get(i);
			if (shape instanceof Arc) {
				Arc arc = (Arc) shape;
				// Do not spread giant arcs
				if (Math.abs(arc.sweepAngle) < 360
						&& shape.getLength() > maxLen) {
					arcIdx = i;
					maxLen = shape.getLength();
				}
				totalArcs++;
			}
		}

		if (LOG.isDbg()) {
			System.out.println("spreadArc: " + "arcIdx: " + arcIdx
					+ ", totalArcs: " + totalArcs + ", shapesSize: "
					+ shapes.size());
		}

		boolean changed;

		// With no candidate arc, or with the arc as the only shape, there is nothing to spread
		// into.
		if (arcIdx == -1 || shapes.size() == 1)
			changed = false;
		else {
			changed = spreadArc(shapes, arcIdx, arcIdx - 1, arcIdx + 1, false);
			if (changed) {
				if (LOG.isDbg()) {
					System.out.println("Spread arc complete, new shapes:");
					for (ComparableShape s : shapes)
						System.out.println(s);
				}

				if (totalArcs > 1) {
					changed = spreadArc(shapes);
				}
			}
		}

		return changed;
	}

	/**
	 * Searches for arc parts and combines them
	 * @param shapes Shapes to process
	 * @return true if changes were made
	 */
	public boolean spreadArc(List<ComparableShape> shapes, int arcIdx,
			int beforeIdx, int endIdx, boolean alreadyChanged) {
		// spread lines around the arc

		Arc arc = (Arc) shapes.get(arcIdx);
		boolean changes = false;
		ArcAndTail newArc;
		if (LOG.isDbg()) {
			System.out.println("spreadArc of " + shapes.size() + ", arcIdx="
					+ arcIdx + ", beforeIdx=" + beforeIdx + ", endIdx="
					+ endIdx + ", alreadyChanged=" + alreadyChanged);
		}

		// When the shape before the arc is fully absorbed, it is removed. The arc and the end
		// index both move one place left, and beforeIdx moves to the shape before the removed one,
		// which now sits right before the arc.
		if (beforeIdx >= 0) {
			newArc = checkForArcContinuation(arc, shapes.get(beforeIdx));
			if (!newArc.changedArc)
				beforeIdx = -1; // no more checks there as arc is still the same
			else {
				shapes.set(arcIdx, newArc.arc);
				if (newArc.tail == null) {
					shapes.remove(beforeIdx);
					beforeIdx--;
					endIdx--;
					arcIdx--;
				} else {
					shapes.set(beforeIdx, newArc.tail);
					beforeIdx--;
				}
				arc = newArc.arc;
				changes = true;
				if (LOG.isDbg()) {
					System.out.println("Spreaded arc: " + newArc);
				}
			}
		}

		// Removing the shape after the arc moves the next shape into endIdx, so the index stays
		// the same. When a tail is left, endIdx moves past it.
		if (endIdx < shapes.size()) {
			newArc = checkForArcContinuation(arc, shapes.get(endIdx));
			if (!newArc.changedArc)
				endIdx = shapes.size(); // no more checks there as arc is still
										// the same
			else {
				shapes.set(arcIdx, newArc.arc);
				if (newArc.tail == null) {
					shapes.remove(endIdx);
				} else {
					shapes.set(endIdx, newArc.tail);
					endIdx++;
				}
				arc = newArc.arc;
				changes = true;
				if (LOG.isDbg()) {
					System.out.println("Spreaded arc: " + newArc);
				}
			}
		}

		// Returns true when any pass changed something.
		return (changes == true ? spreadArc(shapes, arcIdx, beforeIdx, endIdx,
				true) : alreadyChanged);
	}

	/**
	 * Checks if we can continue an arc with a line
	 * 
	 * @param arc
	 *            Arc to spread
	 * @param shape
	 *            Shape to check (may be line or arc)
	 * @return Arc and tail (if exists)
	 */

	public ArcAndTail checkForArcContinuation(Arc arc, ComparableShape shape) {
		if (LOG.isDbg()) {
			System.out.println("Check for continuation: arc " + arc
					+ ", shape: " + shape.toStringShort());
		}

		if (shape instanceof Arc) {
			shape = ((Arc) shape).interpolate(10);
		}

		Arc nArc = arc.normalizeSweepAngle();
		ArcAndTail nArc1 = checkForArcContinuationWithStep(nArc,
				(Multiline) shape, -ADJUSTMENT_STEP_COUNT_START);
		ArcAndTail nArc2;

		if (nArc1.changedArc == false)
			nArc2 = checkForArcContinuationWithStep(nArc1.arc,
					(Multiline) shape, ADJUSTMENT_STEP_COUNT_START);
		else
			nArc2 = nArc1;

		if (LOG.isDbg()) {
			System.out.println("checkForArcContinuation:" + nArc2);
		}

		// Calculate the portion of unused lines
		float rLen;
		if (nArc2.changedArc) {
			if (nArc2.tail != null)
				rLen = nArc2.tail.getLength();
			else
				rLen = 0;
		} else {
			rLen = shape.getLength();
		}
		
		float arcLen; 
				
		if (nArc2.changedArc)
			arcLen = nArc2.arc.getLength();
		else
			arcLen = arc.getLength();
		
		
		// Example: an unchanged neighbour of length 0.1 next to an arc of length 1 gives 0.1,
		// which is below 0.15.
		float rel = rLen / arcLen;

		if (LOG.isDbg()) {
			System.out.println("Compare tail length to arc: " + rel + ", "
					+ rLen + ", " + arcLen);
		}

		boolean tailToShort = rel < 0.15f;
		
		if (tailToShort && LOG.isDbg()) {
			System.out.println("Tail is too short, just cutting it: " + rel);
		}

		ArcAndTail arcAndTail;
		if (nArc.equals(nArc1.arc) && nArc.equals(nArc2.arc)) {
			if (LOG.isDbg()) {
				System.out
						.println("Check for continuation: nothing found to continue");
			}

			arcAndTail = new ArcAndTail(arc, null);
			// Even when the arc did not grow, a neighbour that is very short compared with the arc
			// is reported as changed with no tail, so spreadArc removes it.
			arcAndTail.changedArc = tailToShort;
		} else {
			if (LOG.isDbg()) {
				System.out.println("Check for continuation, new arc: " + nArc2);
			}

			arcAndTail = new ArcAndTail(nArc2.arc,
					(tailToShort == true ? null : nArc2.tail));
		}

		return arcAndTail;
	}

	/**
	 * Records one accepted extension step: the arc, the average distance of all steps so far, this
	 * step's distance and a copy of the used line indices.
	 */
	static class ArcDeviation implements Comparable<ArcDeviation> {
		Arc arc;
		float deviation; // total deviation
		float distance2Arc;
		Set<Integer> usedShapeLines;

		private ArcDeviation(Arc arc, float deviation, float distance2Arc,
				Set<Integer> currentUsedShapeLines) {
			super();
			this.arc = arc;
			this.deviation = deviation;
			this.distance2Arc = distance2Arc;
			this.usedShapeLines = new HashSet<Integer>(currentUsedShapeLines);
		}

		@Override
		public int compareTo(ArcDeviation another) {
			// Larger sweep angles sort first. The difference is cut to an int, so sweeps within
			// one degree tie and the lower deviation decides. Example: 95.7 against 95.2 gives 0,
			// so deviation decides.
			int result = (int) (another.arc.sweepAngle - arc.sweepAngle);
			if (result == 0) {
				result = ((Float) this.deviation).compareTo(another.deviation);
			}

			return result;
		}

		@Override
		public String toString() {
			return "Deviation " + deviation + " for " + arc.toStringShort();
		}

	}
	/**
	 * Tries to extend the given arc step by step along the given multiline.
	 * @param arc Arc to extend
	 * @param shape Shape to compare
	 * @param stepIdx Angle step, negative to extend the arc at its start
	 * @return Arc and tail (if exists)
	 */
	public ArcAndTail checkForArcContinuationWithStep(Arc arc,
			Multiline shape, float stepIdx) {
		Arc newArc = arc;
		Arc resultArc = arc;
		float sumDistance = 0;
		int totalLines = 0;
		// The bounds never change while stepping, so this center is valid for every step.
		PointF center = newArc.getBounds().getCenter();
		Set<Integer> intersectedParts = new HashSet<Integer>();
		float intersectedLength = 0;
		int breakingLineIdx = -1;
		Set<Integer> usedShapeLines = new HashSet<Integer>();
		List<ArcDeviation> deviations = new ArrayList<ArcDeviation>();
		List<Float> distances = new ArrayList<Float>();

		if (LOG.isDbg()) {
			System.out.println("checkForArcContinuationWithStep: arc:"
					+ arc.toStringShort() + ", shape: "
					+ shape.toStringShort() + ", stepIdx: " + stepIdx);
		}

		stepLoop: while (true) {
			PointF newEnd;
			if (stepIdx > 0) {
				float newSweepAngle = newArc.sweepAngle + stepIdx;
				if (newSweepAngle > 360)
					newSweepAngle = 360;

				newArc = new Arc(newArc.startAngle, newSweepAngle,
						newArc.bounds, newArc.getOriginalShape());
				newEnd = newArc.getEnd();
			} else {
				// stepIdx is negative here, so the sweep grows by |stepIdx| and the start moves
				// back by the same amount.
				float newSweepAngle = newArc.sweepAngle - stepIdx;
				if (newSweepAngle > 360)
					newSweepAngle = 360;

				newArc = new Arc(newArc.startAngle + stepIdx, newSweepAngle,
						newArc.bounds, newArc.getOriginalShape());
				newEnd = newArc.getStart();
			}
			if (LOG.isDbg())
				System.out.println("Checking " + newArc + " with new end "
						+ newEnd);

			// Lines are tested in index order, and only the first one that meets the ray counts
			// for this step. Every break out of the line loop, and a step in which no line meets
			// the ray, leads to the evaluation after it; only the continue starts another step.
			Line center2newEnd = new Line(center, newEnd);

			// check the line intersection
			for (int i = 0; i < shape.getShapesCount(); i++) {
				Line line;

				line = shape.getShape(i);

				if (i == 0) {
					line = line.revert();
				}

				PointF intersect;

				IntersectionCondition cond1 = (shape.getShapesCount() == 1 ? IntersectionCondition.All : (i != 0 && i != shape.getShapesCount() - 1 ? IntersectionCondition.Segments : IntersectionCondition.Forwarding));
				IntersectionCondition cond2 = IntersectionCondition.Forwarding; 
				intersect = IntersectionUtils.findIntersection(line, center2newEnd, cond1, cond2);
				
				if (intersect == null) {
					continue;
				} else {
					if (LOG.isDbg()) {
						System.out.println("Intersection found: " + intersect
								+ ", sumDistance: " + sumDistance + ", i: "
								+ i);
					}

					float distance = PointUtils.calculateDistance(intersect,
							newEnd);
					
					final float MAX_LINE_GAP = 0.25F; 
					final float MAX_LINE_GAP_2 = 0.15F;
					// The intersection lies beyond the line's end. The gap to that end decides
					// whether the line still follows the arc. A gap above MAX_LINE_GAP stops the
					// search. A gap above MAX_LINE_GAP_2 also stops it when it is larger than the
					// gap recorded before it.
					if (!PointUtils.isOnSegment(line, intersect)) {
						float distance2 = PointUtils.calculateDistance(
								intersect, line.getEnd());
						if (LOG.isDbg()) {
							System.out.println("Distance to the arc: "
									+ distance + ", distance to the end point: "
									+ distance2);
						}
						// Every gap is recorded so the second test can compare it with the
						// previous one.
						distances.add(distance2);

						if (distance2 > MAX_LINE_GAP) {
							if (LOG.isDbg()) {
								System.out
										.println("Distance between the line point "
												+ line.getEnd()
												+ " and intersection exceeded: "
												+ distance2);
							}
							breakingLineIdx = i;
							break; // Line does not fit into the arc
						} else if (
								distance2 > MAX_LINE_GAP_2 && 
								distances.size() > 1 && 
								distances.get(distances.size() - 2) < distance2) {
							if (LOG.isDbg()) {
								System.out
										.println("Distance (2) between the line point "
												+ line.getEnd()
												+ " and intersection exceeded: "
												+ distance2
												+ " ("
												+ distances.get(distances.size() - 2) + ")");
							}
							breakingLineIdx = i;
							break; // Line does not fit into the arc								
						}
						else 
							if (LOG.isDbg()) {
								System.out
								.println("Distance between intersect "
										+ intersect
										+ " and line end "
										+ line.getEnd() + ": " + distance2);
						}
					} 

					// Averages this distance with the last three accepted ones. Example: 1.0 with
					// 0.1, 0.1, 0.1 gives 0.325, which stops the growth.
					float ld = calculateLastDeviation(deviations, distance, 3);
					if (ld > 0.3F) {
						if (LOG.isDbg()) {
							System.out
									.println("Last deviations value exceeded: " + ld);
						}

						break;
					}

					sumDistance += distance;

					// A line crossed by several rays adds its length only once.
					if (intersectedParts.add(i)) {
						intersectedLength += line.getLength();
					}

					totalLines++;
					usedShapeLines.add(i);

					float dev = sumDistance / totalLines;
					deviations.add(new ArcDeviation(newArc, dev, distance,
							usedShapeLines));

					if (LOG.isDbg()) {
						System.out.println("Deviation: " + dev
								+ ", distance2Arc: " + distance + ", ld: "
								+ ld);
					}

					resultArc = newArc;

					// extend the arc by the next step
					if (newArc.sweepAngle < 360 && newArc.startAngle > -360)
						continue stepLoop;
					break;
				}
			}

			float result = sumDistance / totalLines;
			float totalLength = shape.getLength();

			Arc appendedArc;
			if (stepIdx > 0)
				appendedArc = new Arc(arc.getEndAngle(), resultArc.sweepAngle
						- arc.sweepAngle, resultArc.bounds);
			else
				appendedArc = new Arc(arc.startAngle, resultArc.startAngle
						- arc.startAngle, resultArc.bounds);

			if (LOG.isDbg()) {
				System.out.println("Distance to " + arc.toStringShort()
						+ ", sumDistance: " + sumDistance + ", totalLines: "
						+ totalLines + ", avg: " + result
						+ ", intersectedLines: " + intersectedParts.size()
						+ ", intersectedLength: " + intersectedLength
						+ ", totalLength: " + totalLength);

				if (breakingLineIdx != -1) {
					for (int i = breakingLineIdx; i < shape.getShapesCount(); i++)
						System.out.println("Remaining line " + i + ", "
								+ shape.getShape(i).toStringShort());
				}
			}

			// After sorting, the first entry is the largest acceptable sweep, once entries with an
			// average deviation above 0.2 are removed.
			Collections.sort(deviations);

			if (LOG.isDbg())
				for (int i = 0; i < 3 && i < deviations.size(); i++) {
					System.out.println(deviations.get(i));
				}

			// clear deviations with bad values
			for (Iterator<ArcDeviation> iter = deviations.iterator(); iter
					.hasNext();) {
				if (iter.next().deviation > 0.2f) {
					iter.remove();
				}
			}

			if (LOG.isDbg())
				for (int i = 0; i < 3 && i < deviations.size(); i++) {
					System.out.println(deviations.get(i));
				}

			ArcAndTail newResult;

			if (deviations.isEmpty() == false) {
				ArcDeviation devArc = deviations.get(0);
				resultArc = devArc.arc;

				// checkMultipleTails may add short holes to devArc.usedShapeLines, so the tail
				// below is built from the updated set.
				if (!checkMultipleTails(devArc, shape)) {
					List<Line> tailLines = new ArrayList<Line>();

					PointF arcStart;

					if (stepIdx > 0)
						arcStart = arc.getEnd();
					else
						arcStart = arc.getStart();

					// Squared distances decide which end of the shape touches the arc, so the tail
					// is taken from the far end.
					float d1 = PointUtils.calculateSqrDistance(
							shape.getStart(), arcStart);
					float d2 = PointUtils.calculateSqrDistance(shape.getEnd(),
							arcStart);
					boolean startAtArc = d1 < d2;

					if (LOG.isDbg()) {
						System.out.println("startAtArc: " + startAtArc
								+ ", d1: " + d1 + ", d2: " + d2);
					}

					Multiline newArcLine = null;

					int i;

					// When the shape starts at the arc, the tail is every line after the last used
					// one, collected from the back; the lines up to and including that index join
					// the arc.
					if (startAtArc) {
						for (i = shape.getShapesCount() - 1; i >= 0; i--) {
							if (devArc.usedShapeLines.contains(i)) {
								break;
							}
							tailLines.add(0, shape.getShape(i));
						}

						if (i >= 0)
							newArcLine = new Multiline(shape.subLine(0, i + 1));
					} else {
						// Otherwise the tail is the unused lines before the first used one. The
						// loop stops before the last line, so the last line never goes into the
						// tail.
						for (i = 0; i < shape.getShapesCount() - 1; i++) {
							if (devArc.usedShapeLines.contains(i)) {
								break;
							}
							tailLines.add(shape.getShape(i));
						}

						if (i < shape.getShapesCount())
							newArcLine = new Multiline(
									shape.subLine(i, shape.getShapesCount()));
					}

					Multiline tailLine = (tailLines.isEmpty() == true ? null
							: new Multiline(tailLines));

					if (newArcLine != null) {
						if (LOG.isDbg()) {
							System.out.println("Joining new arc line "
									+ newArcLine.toStringShort()
									+ " to original "
									+ resultArc.getOriginalShape()
											.toStringShort());
						}
						// The new lines are appended to the original shape of the input arc, and
						// that shape becomes the result arc's original shape; the join result is
						// only logged.
						boolean joined = ShapeUtils.joinLines(
								arc.getOriginalShape(), newArcLine);

						if (LOG.isDbg()) {
							System.out.println("Joining new arc line "
									+ newArcLine.toStringShort()
									+ " to original "
									+ resultArc.getOriginalShape()
											.toStringShort()
									+ ", result: "
									+ joined);
						}

						resultArc.setOriginalShape(arc.getOriginalShape());
					}
					newResult = new ArcAndTail(resultArc, tailLine);

					if (LOG.isDbg()) {
						System.out.print("Unused shape parts: ");
						for (i = 0; i < shape.getShapesCount(); i++) {
							if (!usedShapeLines.contains(i)) {
								System.out.print(i
										+ " "
										+ shape.getShapes().get(i)
												.toStringShort() + ", ");
							}
						}
						System.out.println();
						System.out.println("** Returning result arc "
								+ resultArc + " for original arc "
								+ arc);
						if (newResult.tail != null) {
							System.out.println("Tail: "
									+ newResult.tail.toStringShort());
						}
					}
				} else {
					if (LOG.isDbg())
						System.out.println("Multiple holes found, break spreading");

					// An arc matched with two or more gaps in the shape is rejected as unchanged.
					newResult = new ArcAndTail(arc);
					newResult.changedArc = false;
				}
			} else {
				if (LOG.isDbg()) {
					System.out.println("** Returning the same arc " + arc);
				}

				newResult = new ArcAndTail(arc);
				newResult.changedArc = false;
			}

			return newResult;
		}
	}

	/**
	 * Return the deviation for the last diffs including the "current" one, which may not yet included into the diffs list
	 */
	public final float calculateLastDeviation(List<ArcDeviation> deviations,
			float currentDeviation, int lastCount) {
		int i;
		float dev = currentDeviation;
		// Takes up to lastCount of the latest distances plus the current one. Example: current 0.4
		// and an empty list give 0.4.
		for (i = 0; i < lastCount && i < deviations.size(); i++) {
			dev += deviations.get(deviations.size() - i - 1).distance2Arc;
		}

		return dev / (i + 1);
	}

	/**
	 * Checks if the given multiline has multiple holes
	 * @param devArc Arc info
	 * @param shape Multiline info
	 * @return true if the arc has multiple tails
	 */
	private boolean checkMultipleTails(ArcDeviation devArc, Multiline shape) {
		boolean result;

		List<Set<Integer>> holes = new ArrayList<Set<Integer>>();
		for (int i = 0; i < shape.getShapesCount() - 1; i++) {
			if (!devArc.usedShapeLines.contains(i)) {
				// We have a hole
				if (!holes.isEmpty() && holes.get(holes.size() - 1).contains(i - 1)) {
					holes.get(holes.size() - 1).add(i);
				} else {
					Set<Integer> newHole = new HashSet<Integer>();
					newHole.add(i);

					holes.add(newHole);
				}
			}
		}

		if (LOG.isDbg()) {
			System.out.println("Total " + holes.size() + " holes found ");
		}

		if (holes.size() >= 2) {
			float wholeLen = shape.getLength();
			for (Iterator<Set<Integer>> holesIterator = holes.iterator(); holesIterator
					.hasNext();) {
				Set<Integer> hole = holesIterator.next();

				float length = 0;
				for (Integer i : hole) {
					length += shape.getShape(i).getLength();
				}

				// we can eliminate the hole if its length is less than 10% of the whole shape
				if (length < 0.1F * wholeLen) {
					if (LOG.isDbg()) {
						System.out.println("Hole length: " + length
								+ ", will be eliminated");
					}
					devArc.usedShapeLines.addAll(hole);
					holesIterator.remove();
				}
			}

			result = holes.size() > 1;
		} else
			result = false;

		return result;
	}

	/**
	 * Builds one ArcLine per line, holding its angle, its length and its turn from the previous
	 * line; the first turn is always 0. The list must not be empty.
	 */
	private List<ArcLine> calculateLineDiffs(List<Line> lines) {
		List<ArcLine> diffs = new ArrayList<ArcLine>();

		float prevAngle = ShapeUtils.getCorrectedAngle(lines.get(0));
		if(LOG.isDbg())
			LOG.d("First line: " + prevAngle);
		diffs.add(new ArcLine(prevAngle, lines.get(0).getLength(), 0, lines.get(0)));

		PeMo.start("checkForArcCalculateDiffs");

		for (int i = 1; i < lines.size(); i++) {
			Line line = lines.get(i);
			float angle = ShapeUtils.getCorrectedAngle(line);
			// The turn is brought into [-180, 180]. Crossing zero is then forced to a sign: from
			// under 90 to over 270 is a negative turn, the opposite way a positive one. Example:
			// 10 to 350 gives 340, then -20.
			float diff = angle - prevAngle;
			if (diff < -180)
				diff += 360;
			if (diff > 180)
				diff -= 360;
			if ((angle > 270) && (prevAngle < 90))
				diff = -Math.abs(diff);
			else if ((angle < 90) && (prevAngle > 270))
				diff = Math.abs(diff);
			
			if(LOG.isDbg()) 
				LOG.d("Diff("+i+"): " + diff + ", "
					+ "length: " + line.getLength()
					+ ", angle: " + angle +
					", line: "
					+ line);

			diffs.add(new ArcLine(angle, line.getLength(), diff, line));
			prevAngle = angle;
		}

		PeMo.stop();

		return diffs;
	}

/**
 * Splits every shape, each of which must be a Multiline, at sharp corners: interior turns above 45
 * degrees that are not part of a continuing curve and that have a straight stretch before or after
 * them. Each split index starts a new piece, and the lines up to the first split form the first
 * piece. When no split is found anywhere, a plain copy of the Sign is returned.
 */
public final Sign desegmentUsingBigAngle(Sign drawing) {
	final float LENGTH_TO_CHECK = 0.4F;
	List<ComparableShape> shapeList = drawing.getShapeList();
	List<ComparableShape> newShapeLists = new ArrayList<ComparableShape>();
	
	boolean somethingFound = false;
	for (ComparableShape shape : shapeList) {
		Multiline multiline = (Multiline) shape;
		List<ArcLine> diffs = calculateLineDiffs(multiline.getShapes());
		List<Integer> found = new ArrayList<Integer>();
		for (int i = 1; i < diffs.size() - 1; i++) {
			ArcLine diff = diffs.get(i);
			if (Math.abs(diff.diffAngle) > 45) {
				float sumDiffAngles = diff.diffAngle;
				float checkedLength = 0;
				int j ;
				// Adds up the turns over about 0.4 units of length after the corner, starting with
				// the corner's own turn.
				for (j = i + 1; (j < diffs.size()) && (checkedLength < LENGTH_TO_CHECK); j++) {
					checkedLength += diffs.get(j).length;
					sumDiffAngles += diffs.get(j).diffAngle;
				}

				float absDiff = Math.abs(diff.diffAngle);

				// A corner is kept when the following turns do not add much in the same direction.
				// Example: 60 plus a further 20 gives 80 < 84, so it is a corner; 60 plus 40 gives
				// 100 > 84, so it is a curve.
				if (1.4f * absDiff > Math.abs(sumDiffAngles)) {
					boolean after = looksLikeALine(i + 1, diffs, 1);
					boolean before = looksLikeALine(i - 1, diffs, -1);
					if (LOG.isDbg()) {
						System.out
								.println("desegmentUsingBigAngle: big change found "
										+ diff.diffAngle
										+ ", "
										+ sumDiffAngles
										+ ", "
										+ "after: "
										+ after
										+ ", before: " + before);
					}
					if (after || before) {
						found.add(i);
						// Moves on past the lines already summed, so one corner is not found
						// twice.
						i = j - 1;
						somethingFound = true;
					}
				}
			}
		}

		if (found.size() > 0) {
			// The pieces are taken as subLine(from, to), so piece k runs from found[k] to found[k
			// + 1] and the last piece runs to the end of the multiline.
			newShapeLists.add(multiline.subLine(0, found.get(0)));
			for (int k = 0; k < found.size(); k++) {
				int beginIdx = found.get(k);
				newShapeLists.add(multiline.subLine(beginIdx, (k == found.size() - 1 ? multiline
						.getShapesCount() : found.get(k + 1))));
			}
		} else {
			newShapeLists.add(multiline);
		}
	}

	Sign sign;

	if (somethingFound) {
		sign = new Sign(drawing.getId(), newShapeLists);
		if (LOG.isDbg()) {
			System.out
					.println("desegmentUsingBigAngle: total "
							+ newShapeLists.size() + " segments");
			for (ComparableShape cs : newShapeLists) {
				System.out.println(cs.toStringShort());
			}
		}
	} else
		sign = new Sign(drawing);

	return sign;
}

	/**
	 * Wraps a single end point as a PLUS ArcLine with angle endAngle - 90, so its getRealAngle
	 * gives endAngle modulo 360. The two points are used for the fit.
	 */
	public RectF getArcBounds(PointF start, float startAngle, PointF end, float endAngle) {
		ArcLine arcLine = new ArcLine(endAngle - 90, 0, 0, new Line(start, end));
		arcLine.type = ArcLineType.PLUS;
		return getArcBounds(start, startAngle, endAngle - startAngle, Collections.nCopies(1, arcLine)).getBounds();
	}

	
	private float calculateSweepAngle2(float start, float end, ArcLineType type) {
		float f = start;
		float result = 0;
		float step;
		if(type == ArcLineType.MINUS)
			step = -1 * 5.0f;
		else
			step = 5.0f;
		 
		while(true) {
			f += step;
			if(Math.abs(f - end) < step)
				break;
			
			result += step;
		}
		
		return result + end - f;
	}
	
	/**
	 * Approximates the given arc according to the given set of point and returns the result arc bounds.
	 * Throws an IllegalArgumentException if approximated arc for some reason is not suitable.
	 * @param start Start of the arc
	 * @param startAngle Start angle of the first line
	 * @param sweepAngle Expected sweep angle
	 * @param midLines Lines used for the approximation
	 * @return Approximated arc
	 */
	public Arc getArcBounds(PointF start, float startAngle,
			float sweepAngle, List<ArcLine> midLines) {

		if (LOG.isDbg()) {
			System.out
					.println("getArcBounds startAngle: " + startAngle
									+ ", start: " + start.toShortString()									
									+ ", allLines: " + midLines.size());
		}

		float step = 5;

		List<PointAngle> pointAngles = new ArrayList<PointAngle>();

		PointAngle pointAngle = null;

		PeMo.start("getArcBounds");
		for (int j = -ADJUSTMENT_STEP_COUNT_START; j <= ADJUSTMENT_STEP_COUNT_START; j++) {
			PeMo.start("startAngle adjustment");
			float sAngle = startAngle + j * step;
			if (LOG.isDbg()) {
				System.out.println("new startAngle: " + sAngle);
			}
			float startAnglePi = ShapeUtils.toPi(sAngle);

			for (int i = 0; i < midLines.size(); i++) {
				PeMo.start("midLine " + i);
				ArcLine midLine = midLines.get(i);
				
				PointF end;
				// Inner samples use their line's start point; the last sample uses its end point.
				if (i < midLines.size() - 1)
					end = midLine.start;
				else
					end = midLine.end;

				float endAngle = midLine.getRealAngle();
				float endAnglePi = ShapeUtils.toPi(endAngle);

				// With center c and radii a and b, start = c + (a cos s, b sin s) and end = c + (a
				// cos e, b sin e), so a and b follow from the coordinate differences divided by
				// these values.
				double cos = (Math.cos(startAnglePi) - Math.cos(endAnglePi));
				double sin = (Math.sin(startAnglePi) - Math.sin(endAnglePi));

				if (LOG.isTrace()) {
					System.out.println("Using midPoint[" + i
							+ "] for calculations: " + end + ", angle: "
							+ endAngle + ", midPoint: "
							+ midLines.get(i).start);
					System.out.println("cos: " + cos + ", sin: " + sin
							+ ", startAngle: " + startAngle + ", endAngle: "
							+ endAngle);
				}

				// Candidates are skipped when the points are almost level or almost vertical, or
				// when a divisor is near 0 or near its limit of 2, because the solved radii become
				// unstable.
				if ((Math.abs(start.x - end.x) < 0.05F)
						|| (Math.abs(start.y - end.y) < 0.05F)
						|| (Math.abs(cos) < 0.15)
						|| (Math.abs(sin) < 0.15)
						|| (Math.abs(cos) > 1.85)
						|| (Math.abs(sin) > 1.85)) {
					PeMo.stop(); // midLine
					continue;
				}

				// Example: start (2, 1) at 0 degrees and end (1, 2) at 90 degrees give cos 1 and
				// sin -1, so a = 1, b = 1 and the center is (1, 1), giving bounds (0, 0, 2, 2).
				float a = Math.abs((float) ((start.x - end.x) / cos));
				float b = Math.abs((float) ((start.y - end.y) / sin));

				float x0 = (float) (start.x - a * Math.cos(startAnglePi));
				float y0 = (float) (start.y - b * Math.sin(startAnglePi));

				if (LOG.isDbg()) {
					System.out.println("startAngle: " + sAngle + ", a: " + a
							+ ", b: " + b + ", x0: " + x0 + ", y0: " + y0
							+ ", midLine: " + midLine + ", sweepAngle: "
							+ sweepAngle);
				}

				RectF bounds = new RectF(x0 - a, y0 - b, x0 + a, y0 + b);

				PeMo.start("sweep angle adjustment");

				// The actual start and end angles are measured again on the fitted bounds, and the
				// sweep is derived from them using the direction of the first sample.
				float sAngle2 = calculateAngleUsingBounds(bounds,
						midLines.get(0).start);
				float eAngle2 = calculateAngleUsingBounds(bounds,
						midLines.get(midLines.size() - 1).end);

				float sweepAngle2 = calculateSweepAngle(sAngle2, eAngle2,
						midLines.get(0).type);

				// correcting noise impact
				if (PointUtils.floatsEqual(Math.abs(sweepAngle), 360)
						|| (Math.abs(sweepAngle2) < 30)) {
					sweepAngle2 = sweepAngle;
				} else if ((Math.abs(sweepAngle2) < 90)
						&& (Math.abs(sweepAngle) > 300)) {
					sweepAngle2 = 360;
				}

				pointAngle = new PointAngle(end, endAngle, cos, sin, sAngle2,
						sweepAngle2);
				pointAngles.add(pointAngle);

				pointAngle.bounds = bounds;

				float dev = calculateDeviation2(new Arc(sAngle2, sweepAngle2,
						pointAngle.bounds), start, midLines);

				pointAngle.deviation = dev;
				pointAngle.startAngle = sAngle2;
				pointAngle.sweepAngle = sweepAngle2;

				PeMo.stop(); // sweep angle adjustment
				PeMo.stop(); // midLine
			}
			PeMo.stop(); // startAngle adjustment
		}

		Collections.sort(pointAngles);
		if (LOG.isTrace()) {
			for (int i = 0; i < pointAngles.size(); i++) {
				System.out.println("PointAngle: " + pointAngles.get(i));
			}
		}

		if (LOG.isTrace()) {
			for (PointAngle pa : pointAngles) {
				System.out.println("Dev: "
						+ pa.deviation
						+ ", "
						+ new Arc(pa.startAngle, pa.sweepAngle, pa.bounds)
								.toStringShort() + ", bounds: "
						+ pa.bounds.getWidth() + ", " + pa.bounds.getHeight());
			}
		}

		if (pointAngles.isEmpty()) {
			throw new IllegalArgumentException("Not enough data to calculate bounds");
		}

		PeMo.stop(); // getArcBounds

		Arc result;

		pointAngle = pointAngles.get(0);
		
		float maxDeviation = 0.3F;

		// Only the first candidate is checked; any deviation above 0.3 rejects the whole fit.
		if (pointAngle.deviation > maxDeviation) {
			throw new IllegalArgumentException("Deviation is exceeded the max value " + maxDeviation + "): " + pointAngle.deviation);
		}

		result = new Arc(pointAngle.startAngle, pointAngle.sweepAngle, pointAngle.bounds);
		result.setDeviation(pointAngle.deviation);
		
		if (result.a > 0.5f && result.b > 1f) {
			result = shrinkArc(result, start, midLines);
		}

		return result;
	}

	private float calculateAngleUsingBounds(RectF bounds, PointF point) {
		float angle;
		PointF shiftedMidPoint = point.minus(bounds.getCenter());
		// Scaling y by width / height turns the ellipse into a circle, so the angle can be
		// compared with the arc's angles.
		shiftedMidPoint.y = shiftedMidPoint.y * bounds.getWidth() / bounds.getHeight();
		angle = shiftedMidPoint.getAngle();
		return angle;
	}

	/**
	 * Check the deviation for the given arc according to the set of the point and calculated middlines
	 * @param a Arc to check
	 * @param start Start point of the approximated lines
	 * @param midlines Lines to compare with
	 * @return Deviation, start and end angle of the midlines
	 */
	private float[] calculateDeviation(Arc a,
			PointF start, List<ArcLine> midlines) {

		float result;

		result = PointUtils.calculateDistance(start, a.getStart());

		float startMidlineAngle = a.startAngle;
		float endMidlineAngle = a.getEndAngle();
		for (int i = 0; i < midlines.size(); i++) {

			ArcLine midLine = midlines.get(i);
			float f;
			if(midLine.type == ArcLineType.MINUS) 
				f = midLine.angle - 90;
			else
				f = midLine.angle + 90;

			f = f % 360;

			PointF midPoint;

			if (i < midlines.size() - 1)
				midPoint = midLine.start;
			else
				midPoint = midLine.end;

			PointF shiftedMidPoint = midPoint.minus(a.getBounds()
					.getCenter());
			float angle = shiftedMidPoint.getAngle();
			if (LOG.isDbg()) {					
			}

			if (i == 0)
				startMidlineAngle = angle;
			else if (i == midlines.size() - 1)
				endMidlineAngle = angle;
			PointF point = a.getPointAtAngle(angle);

			float d;

			if (point == null)
				d = 0.25F;
			else
				d = PointUtils.calculateDistance(point, midPoint);

			result += d;
		}

		result = result / midlines.size();

		if (LOG.isDbg()) {
			System.out.println("Deviation for " + a.toStringShort() + ": "
					+ result + ", " + startMidlineAngle + ", " + endMidlineAngle);
		}

		return new float[]  {result, startMidlineAngle, endMidlineAngle};
	}

	/**
	 * Tries to shrink the given arc
	 */
	public Arc shrinkArc(
			Arc a,
			final PointF startPoint,
			List<? extends Line> midlines) {
		if (LOG.isDbg()) {
			System.out.println("Try to shrink big arc: " + a.toString());
		}

		final float ADJUSTMENT_STEP = 0.025F;

		Arc resultArc = a;
		boolean shrinkWorks;

		while (resultArc.a > 0.2F && resultArc.b > 0.2F) {
			RectF b = resultArc.bounds;
			RectF r = new RectF(b.leftTop.x + ADJUSTMENT_STEP, b.leftTop.y
					+ ADJUSTMENT_STEP, b.rightBottom.x - ADJUSTMENT_STEP,
					b.rightBottom.y - ADJUSTMENT_STEP);

			Arc newArc = new Arc(resultArc.startAngle, resultArc.sweepAngle, r);

			newArc.setDeviation(calculateDeviation2(newArc, startPoint, midlines));
			
			shrinkWorks = newArc.getDeviation() < resultArc.getDeviation();

			if (LOG.isDbg()) {
				System.out.println("Shrink works: " + shrinkWorks + " for "
						+ newArc.toStringShort());
			}

			if (shrinkWorks)
				resultArc = newArc;
			else
				break;
		}

		return resultArc;
	}

	/**
	 * Calculates the average distance between the arc and the points of the given lines.
	 */
	public float calculateDeviation2(
			Arc a, PointF start, List<? extends Line> midlines) {

		float result;

		if (start != null)
			result = PointUtils.calculateDistance(start, a.getStart());
		else
			result = 0;

		// shift angle to come into the sweep border

		Arc normalizedA = a.normalizeSweepAngle();

		for (int i = 0; i < midlines.size(); i++) {
			Line midLine = midlines.get(i);
			for (int j = 0; j < 2; j++) {
				PointF midPoint;
				if (j == 0)
					midPoint = midLine.start;
				else
					midPoint = midLine.end;

				PointF c = a.getBounds().getCenter();

				PointF shiftedMidPoint = midPoint.minus(c);
				shiftedMidPoint.y = shiftedMidPoint.y * a.getBounds().getWidth()
						/ a.getBounds().getHeight();
				float angle = shiftedMidPoint.getAngle();

				PointF point = normalizedA.getPointAtAngle(angle);

				float d;
				if (point == null) { // Check if our point located not in
										// the arc
					d = (PointUtils
							.calculateDistance(c, midPoint));
				} else {
					d = PointUtils.calculateDistance(point, midPoint);
				}

				// Hack for arcs in multilines after the arc
				if (midLine instanceof ArcLine) {
					// For an ArcLine, a point lying 130 to 230 degrees away from the line's arc
					// angle, on the opposite side, is penalised with three times its distance to
					// the center.
					float diff = Math.abs(angle
							- ((ArcLine) midLine).getRealAngle());
					if (diff > 130 && diff < 230) {
						d = 3 * (PointUtils
								.calculateDistance(c, midPoint));
					}
				}
				
				result += d;
			}
		}

		result = result / (midlines.size() * 2 + 1);

		if (LOG.isDbg()) {
			System.out.println("Deviation for " + a.toStringShort() + ": "
					+ result);
		}

		return result;
	}


	/**
	 * NOTSETYET stays on every diff that checkForArc does not reach.
	 */
	enum ArcLineType {
		PLUS, MINUS, CORRECTION, NOTSETYET;
	}

	/**
	 * angle is the line's direction, diffAngle is the turn from the previous line and length is
	 * the line's length, all taken as computed by calculateLineDiffs.
	 */
	static class ArcLine extends Line {
		ArcLineType type = ArcLineType.NOTSETYET;
		float angle, diffAngle, length;

		public ArcLine(float angle, float length, float diffAngle, Line line) {
			super(line.getStart(), line.getEnd());
			this.angle = angle;
			this.length = length;
			this.diffAngle = diffAngle;
		}

		@Override
		public String toString() {
			return "ArcLine: " + angle + ", l:" + length + ", dA:"
					+ diffAngle + ", " + super.toString();
		}

		/**
		 * The arc angle at this line: its direction turned by 90 degrees according to the turning
		 * sense. Example: 30 gives 120 for PLUS and -60 for MINUS, because Java's % keeps the
		 * sign.
		 */
		public float getRealAngle() {
			float f;
			switch (type) {
			case MINUS:
				f = (angle - 90) % 360;
				break;
			case PLUS:
				f = (angle + 90) % 360;
				break;
			default:
				f = angle;
			}

			return f;
		}

	}

	static class SweepAngle {
		float sweepAngle;
		/**
		 * Set only when a full round was found; marks where the next round begins.
		 */
		ArcLine nextRoundArcLine;

		private SweepAngle(float sweepAngle) {
			super();
			this.sweepAngle = sweepAngle;
		}

	}

	static class ArcAndTail {
		Arc arc;
		Multiline tail;
		/**
		 * The one-argument constructor leaves tail null; callers set changedArc to false when the
		 * arc was not extended.
		 */
		boolean changedArc = true; 

		private ArcAndTail(Arc arc) {
			super();
			this.arc = arc;
		}

		private ArcAndTail(Arc arc, Multiline tail) {
			super();
			this.arc = arc;
			this.tail = tail;
			// The flag is added to the Multiline that was passed in.
			if (tail != null)
				tail.addFlag(Multiline.FLAG_ARC_TAIL);
		}

		@Override
		public String toString() {
			return arc.toStringShort() + ", tail: "
					+ (tail == null ? "none" : tail.toStringShort());
		}
	}
}
