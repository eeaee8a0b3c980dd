/*
 * Recognizes a hand-drawn sign by pairing its shapes with the shapes of candidate signs and
 * scoring each pairing set. prepareDrawing trims zero-length parts, scales the drawing onto a 1 by
 * 2 canvas, joins and desegments it, and can replace runs with arcs. compareShapes scores every
 * drawing shape against every candidate shape, enumerates one-to-one pairings in
 * fillAllCombinations, and turns each pairing set into a CompareDetailsResult with averaged shape
 * score, intersection score and missing and leftover counts. DrawingContext carries per-drawing
 * options and the drawing's intersections, which calculateDrawingContext must fill before
 * compareShapes(ctx, ...) checks intersections. SmartAnalyzer retries with arc, join and
 * interpolation variants until the best result is accepted.
 */
package eu.fenteno.mw.analyze;

import eu.fenteno.mw.analyze.util.CompareMaxTimeChecker;
import eu.fenteno.mw.analyze.util.CompareMaxTimeExceededException;
import eu.fenteno.mw.analyze.util.CompareResult;
import eu.fenteno.mw.analyze.util.ShapeComparator;
import eu.fenteno.mw.analyze.util.StandardShapeComparator;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;
import eu.fenteno.mw.shapes.util.IntersectionUtils;
import eu.fenteno.mw.shapes.util.L;
import eu.fenteno.mw.shapes.util.LineIntersection;
import eu.fenteno.mw.shapes.util.PeMo;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance holds its own ArcApproximation, a default comparator built with this analyzer, and
 * limits read from Conf once at construction.
 */
public class ShapeAnalyzer {	
	
	/**
	 * The canvas is 1 wide and 2 high; shiftZoomAndTransform fits drawings into it, and
	 * filterOutOfBoundIntersections keeps points within 0.3 outside it.
	 */
	public static final float CANVAS_HEIGHT = 2;
	public static final float CANVAS_WIDTH = 1;
	private static final L LOG = L.getLog(ShapeAnalyzer.class.getSimpleName());
	
	public static final RectF CANVAS_BOUNDS = new RectF(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
	
	/**
	 * Placeholder counterpart for a drawing shape left without a partner; it is recognized by
	 * equals and stripped from each pairing set before averaging.
	 */
	private static final Multiline MISSING_MATCH = new Multiline();
	private ArcApproximation arcApproximation = new ArcApproximation();
	/**
	 * Used only when the DrawingContext has no comparator of its own.
	 */
	private ShapeComparator shapeComparator = new StandardShapeComparator(this);
	
	
	/**
	 * acceptedResult requires an overall value below this, and compareShapes drops any pairing set
	 * whose average shape score exceeds four times it.
	 */
	public final float OVERALL_LIMIT = Conf.getF("OVERALL_COMPARE_LIMIT");
	/**
	 * Penalty for a character intersection with no drawing counterpart; half of it is charged per
	 * drawing intersection when the character shape has none.
	 */
	private final float INTERSECTION_MISSING_DISTANCE = Conf.getF("INTERSECTION_MISSING_DISTANCE");
	/**
	 * Scale applied to the absolute relative difference between two intersection positions in
	 * calculateAvgDistance.
	 */
	private final float INTERSECTION_MAX_DISTANCE = Conf.getF("INTERSECTION_MAX_DISTANCE");
	
	
	/**
	 * Returns the angular difference between two line groups in degrees. Direction is ignored by
	 * also comparing against angle2 rotated by 180. Example: 10 and 190 give diff2 0; 350 and 10
	 * give diff3 20; 10 and 170 give diff4 20.
	 */
	public float compareLines(CompositeShape<Line> l1, CompositeShape<Line> l2) {
		float angle1 = ShapeUtils.calculateAvgAngle(l1);
		float angle2 = ShapeUtils.calculateAvgAngle(l2);
		float angle2x = angle2 - 180;
		if(angle2x<0) {
			angle2x += 360;	//48 -> 228
		}
		float diff1 = Math.abs(angle1 - angle2);
		float diff2 = Math.abs(angle1 - angle2x);
		float diff3 = 360f - diff1;
		float diff4 = 360f - diff2;
		float compareResult = Math.min(Math.min(diff1, diff2), Math.min(diff3, diff4)) % 180;
		if(LOG.isDbg()) {
			System.out.println("compareLines: " + compareResult + ", (" + angle1 + "," + angle2 + ","+ angle2x + ") " + l1.toStringShort() + ", " + l2.toStringShort());
		}
		return compareResult;
	}
	
	/**
	 * Two gates: first the angle, via compareLines for two Multilines or getArcDiff for two Arcs,
	 * with any other type mix rejected; then the mean endpoint distance. Example: endpoint
	 * distances 0.1 and 0.3 sum to 0.4, half is 0.2, which matches when maxDiffLocation is 0.25.
	 */
	public boolean compareSegments(ComparableShape s1, ComparableShape s2, int maxDiffAngle, float maxDiffLocation) {
		if(s1 instanceof Multiline && s2 instanceof Multiline) {
			float compare = compareLines((Multiline)s1, (Multiline)s2);
			if(compare > maxDiffAngle) {
				return false;
			}
		} else if(s1 instanceof Arc && s2 instanceof Arc) {
			float arcDiff = ShapeUtils.getArcDiff((Arc)s1, (Arc)s2);
			if(arcDiff > maxDiffAngle)
				return false;
		} else {
			return false;
		}
		
		float distance;
		// Endpoints are paired start-to-start when the shapes run the same way, otherwise crossed,
		// so a reversed stroke is not penalized for its direction.
		if(ShapeUtils.isSameDirection(s1, s2)) {
			distance = PointUtils.calculateDistance(s1.getStart(), s2.getStart()) + 
					PointUtils.calculateDistance(s1.getEnd(), s2.getEnd());
		} else {
			distance = PointUtils.calculateDistance(s1.getEnd(), s2.getStart()) + 
					PointUtils.calculateDistance(s1.getStart(), s2.getEnd());
		}
		boolean isMatch;
		if((distance/2) < maxDiffLocation) {	
			isMatch = true;
		} else {
			LOG.d("Max. distance exceeded: " + (distance));
			isMatch = false;
		}
		
		return isMatch;
	}
	
	/**
	 * Length is compared relative to s1: lengths 2 and 1.5 give 0.5 / 2 = 0.25, rejected when
	 * maxLenDiff is 0.2. A zero-length s1 is rejected before dividing, and a NaN area difference
	 * is rejected too.
	 */
	public boolean compareSegmentsAreaLength(ComparableShape s1, ComparableShape s2, float maxLenDiff, float maxAreaDiff) {
		boolean isMatch;
		
		float s1Len = s1.getLength();
		float lenDiff = Math.abs(s1Len - s2.getLength());
		if(PointUtils.nullEqual(s1Len) || (lenDiff / s1Len) > maxLenDiff) {
			LOG.d("Length diff exceeds the maximum (" + maxLenDiff + "): "
					+ lenDiff + ", " + (lenDiff / s1Len));
			isMatch = false;
		} else {
			float areaDiff = getAreaDiff(s1, s2);
			if(Float.isNaN(areaDiff) || areaDiff > maxAreaDiff) {
				LOG.d("Size diff exceeds the maximum (" + maxAreaDiff + "): " + areaDiff);
				isMatch = false;
			} else {
				isMatch = true;
			}
		}
		
		return isMatch;
	}
	
	/**
	 * Returns the larger of the two relative differences between each shape's bounds area and the
	 * area of the merged bounds. Example: areas 2 and 4 with merged area 5 give -1.5 and -0.25, so
	 * -0.25. NaN when either bounds area is zero.
	 */
	public float getAreaDiff(ComparableShape s1, ComparableShape s2) {
		float result = Float.NaN;
		RectF s1Bounds = s1.getEffectiveBounds();
		RectF s2Bounds = s2.getEffectiveBounds();
		RectF merge = s1Bounds.merge(s2Bounds);
		float mergeSize = merge.getAreaSize();
		float s1Size = s1Bounds.getAreaSize();
		if(!PointUtils.nullEqual(s1Size)) {
			float areaDiff1 = (s1Size - mergeSize) / s1Size;
			float s2Size = s2Bounds.getAreaSize();
			if(!PointUtils.nullEqual(s2Size)) {
				float areaDiff2 = (s2Size - mergeSize) / s2Size;
				result = Math.max(areaDiff1, areaDiff2);
			}
		}
		
		return result;
	}
	
	public float compareLines(Line l1, Line l2) {
		// Each line is wrapped in a one-element group so the average-angle comparison serves
		// single lines too.
		return compareLines(new CompositeShape<Line>(l1), new CompositeShape<Line>(l2));
	}
	
	
// ************************************************************************
// ******************************* Characters *****************************
// ************************************************************************
	
	public CompareDetailsResult compareShapes(Sign drawing, Sign originalChar) {
		DrawingContext ctx = new DrawingContext(drawing, true, true);
		calculateDrawingContext(ctx);
		return compareShapes(ctx, originalChar).get(0);
	}
	
	
	/**
	 * Per-drawing options plus the drawing's cached intersection lists. The copy constructor takes
	 * the options but neither the intersection lists nor the time checker, so
	 * calculateDrawingContext must run on the copy too.
	 */
	public static class DrawingContext {
		private CompareMaxTimeChecker compareMaxTimeChecker;
		private List<Intersections> dIntersects;
		private List<Intersections> dIntersectsWithinSegments;
		private boolean compareAbsolutePosition = false;
		private boolean sameDirectionDetect = false;
		private boolean addDummyMissingMatches = true;
		/**
		 * -1 keeps every pairing set; a positive value trims the sorted list to that size.
		 */
		private int maxMatchCombinationsCount = -1;
		private Sign drawing;
		private boolean checkIntersections;
		private boolean usePositionComparator;
		private ShapeComparator shapeComparator;
		private Comparator<CompareDetailsResult> compareDetailsComparator;
		
		public DrawingContext(Sign drawing, DrawingContext other) {
			this.drawing = drawing;
			this.checkIntersections = other.checkIntersections;
			this.usePositionComparator = other.usePositionComparator;
			this.compareAbsolutePosition = other.compareAbsolutePosition;
			this.sameDirectionDetect = other.sameDirectionDetect;
			this.shapeComparator = other.shapeComparator;
			this.compareDetailsComparator = other.compareDetailsComparator;
			this.addDummyMissingMatches = other.addDummyMissingMatches;
			this.maxMatchCombinationsCount = other.maxMatchCombinationsCount;
		}
		
		public DrawingContext(Sign drawing, boolean checkIntersections, boolean usePositionComparator) {
			this.drawing = drawing;
			this.checkIntersections = checkIntersections;
			this.usePositionComparator = usePositionComparator;
		}
		
		public void setSameDirectionDetect(boolean sameDirectionDetect) {
			this.sameDirectionDetect = sameDirectionDetect;
		}
		
		/**
		 * Position ranking reads isSameDirection of each pairing, and compareShapes only calls
		 * calculateSameDirection when sameDirectionDetect is set, so enabling one enables the
		 * other.
		 */
		public void setCompareAbsolutePosition(boolean compareAbsolutePosition) {
			this.compareAbsolutePosition = compareAbsolutePosition;
			if(compareAbsolutePosition) {
				setSameDirectionDetect(true);
			}
		}
		
		public void setShapeComparator(ShapeComparator shapeComparator) {
			this.shapeComparator = shapeComparator;
		}
		
		public void setCompareDetailsComparator(Comparator<CompareDetailsResult> compareDetailsComparator) {
			this.compareDetailsComparator = compareDetailsComparator;
		}
		
		public void setAddDummyMissingMatches(boolean addDummyMissingMatches) {
			this.addDummyMissingMatches = addDummyMissingMatches;
		}
		
		public void setMaxMatchCombinationsCount(int maxMatchCombinationsCount) {
			this.maxMatchCombinationsCount = maxMatchCombinationsCount;
		}
		
		public void setCompareMaxTimeChecker(CompareMaxTimeChecker compareMaxTimeChecker) {
			this.compareMaxTimeChecker = compareMaxTimeChecker;
		}
		
		/**
		 * Without a checker this does nothing; otherwise the exception thrown by the checker
		 * leaves compareShapes, since nothing here catches it.
		 */
		protected void checkTime() throws CompareMaxTimeExceededException {
			if(compareMaxTimeChecker!=null) {
				compareMaxTimeChecker.checkTime();
			}
		}
	}
	
	/**
	 * Three phases: build a sorted candidate list per drawing shape, enumerate pairing sets over
	 * those lists, then score each set. sDiff is positive when the drawing has more shapes than
	 * the character, which is when extra drawing shapes may stay unpaired.
	 */
	public List<CompareDetailsResult> compareShapes(DrawingContext ctx, Sign originalChar) {
		Map<ComparableShape, List<ShapeCompare>> allResults = new HashMap<ComparableShape, List<ShapeCompare>>();
		Sign drawing = ctx.drawing;
		int dsCount = drawing.getShapeList().size();
		int csCount = originalChar.getShapeList().size();
		int sDiff = dsCount - csCount;

		//Compare each shape from drawing with all shapes in char compare list
		for (ComparableShape s1 : drawing.getShapeList()) {
			// Zero-length drawing shapes get no candidate list and are never paired, but they
			// still count in dsCount and so in leftShapes.
			if(PointUtils.nullEqual(s1.getLength())) {
				LOG.d("Null length shape: " + s1);
				continue;
			}
			List<ShapeCompare> compareResults = new ArrayList<ShapeCompare>();
			// With surplus drawing shapes, each one gets a dummy pairing scored by
			// OV_MISSING_MATCH_VALUE, so fillAllCombinations may leave it unpaired.
			if(ctx.addDummyMissingMatches && sDiff > 0) {
				compareResults.add(new ShapeCompare(s1, MISSING_MATCH, new CompareResult(Conf.getF("OV_MISSING_MATCH_VALUE"))));
			}
			for(int i=0; i<csCount; i++) {
				ComparableShape charShape = originalChar.getShapeList().get(i);
				CompareResult result;
				if(ctx.shapeComparator!=null) {
					result = ctx.shapeComparator.compareShapesBothDirections(s1, charShape);
				} else {
					result = shapeComparator.compareShapesBothDirections(s1, charShape);
				}
				ShapeCompare compare = new ShapeCompare(s1, charShape, result);
				if(ctx.sameDirectionDetect) {
					compare.calculateSameDirection();
				}
				// Only comparisons the comparator judges as the same shape become candidates; a
				// drawing shape with none still gets a list, possibly empty.
				if(compare.isSame()) {
					compareResults.add(compare);
					if(LOG.isDbg()) {
						System.out.println("compareShapes adding new compare " + compare);
					}
				}
				// Checked after every single shape comparison, so a long character list cannot run
				// past the time limit unnoticed.
				ctx.checkTime();
			}

			LOG.d("Total " + compareResults.size() + " found for " + s1.toStringShort());
			Collections.sort(compareResults);
			allResults.put(s1, compareResults);
		}
		
		//Compare all possible combinations of shapes and find the best of them
		List<List<ShapeCompare>> allCompares = new ArrayList<List<ShapeCompare>>();
		// Levels follow HashMap iteration order, not drawing order; the resulting sets do not
		// depend on it, but the recursion path does.
		for(Iterator<ComparableShape> keys = allResults.keySet().iterator(); keys.hasNext();) {
			allCompares.add(allResults.get(keys.next()));
		}
		ArrayList<MatchCombination> allCombinations = new ArrayList<MatchCombination>();
		if(!allCompares.isEmpty()) {
			LOG.d("fillAllCombinations for all compares: " + allCompares);
			fillAllCombinations(allCompares, 0, new MatchCombination(), allCombinations, sDiff, ctx);
		}
		Collections.sort(allCombinations);
		if(LOG.isDbg()) {
			LOG.d("allCombinations :" + allCombinations.size() + ", allResults: " + allResults.size() + 
					", allCompares: " + allCompares.size());
			int i = 0;
			for (MatchCombination c : allCombinations) {
				LOG.d(i + ": " + c.compares);
				i++;
			}
		}
		
		// -1 means unlimited. Otherwise allCombinations is already sorted, most pairings first and
		// then ascending by summed compare result, so trimming from the tail keeps the fullest and
		// cheapest ones.
		if(ctx.maxMatchCombinationsCount!=-1 && allCombinations.size()>ctx.maxMatchCombinationsCount) {
			LOG.d("Cut all combinations (" + allCombinations.size() + ") to max count " + ctx.maxMatchCombinationsCount);
			int removeCount = allCombinations.size() - ctx.maxMatchCombinationsCount;
			for (int i = 0; i < removeCount; i++) {
				allCombinations.remove(allCombinations.size()-1); 
			}
		}
		
		List<CompareDetailsResult> allCombinationsResults = new ArrayList<CompareDetailsResult>();
		for(int i=0; i<allCombinations.size(); i++) {
			// Dummy pairings are removed from the set itself, so the same set later handed to
			// checkIntersections and CompareDetailsResult holds real pairings only. Example:
			// scores 2 and 4 plus a dummy average to 3 over two pairings.
			Set<ShapeCompare> matches = allCombinations.get(i).compares;
			
			//Calculate the overall result
			float compareResult = 0;
			ctx.checkTime();
			for (Iterator<ShapeCompare> matchIt = matches.iterator(); matchIt.hasNext();) {
				ShapeCompare match = matchIt.next();
				if(match.getCharShape().equals(MISSING_MATCH)) {
					matchIt.remove();
				} else {
					compareResult += match.getCompareResult();
				}
			}
			// A set holding only dummy pairings becomes empty here and yields no result.
			if(!matches.isEmpty()) {
				if(matches.size()!=0)
					compareResult /= matches.size();
				else
					compareResult = 100;
				
				if(LOG.isTrace()) {
					System.out.println("compareShapes allResults: " + allResults.size() + 
						", matches: " + matches.size() + 
						", total drawing shapes: " + dsCount +
						", sDiff: " + sDiff);
				}
				// Example: with OVERALL_LIMIT 5, a set averaging above 20 is skipped entirely.
				if(compareResult > 4*OVERALL_LIMIT) {
					if(LOG.isDbg()) {
						System.out.println("compare result exceeded limit, skipping: " + compareResult);
					}
				} else {
					// Example: 5 drawing shapes, 4 character shapes and 3 pairings give 1 missing
					// character shape and 2 left drawing shapes; leftShapes is clamped at zero.
					int missingMatches = csCount - matches.size();
					int leftShapes = dsCount - matches.size();
					if(leftShapes < 0) {
						leftShapes = 0;
					}
					if(LOG.isTrace()) {
						System.out.println("compareShapes remainedShapes: " + missingMatches);
					}
					
					float checkIntersections; 
					if(ctx.checkIntersections) {
						// Requires ctx.dIntersects and ctx.dIntersectsWithinSegments to be filled
						// by calculateDrawingContext.
						checkIntersections = checkIntersections(ctx, originalChar, matches);
					} else {
						checkIntersections = 0;
					}
					if(LOG.isTrace()) {
						System.out.println("compareShapes intersectResult: " + checkIntersections);
					}
					
					CompareDetailsResult cdr = new CompareDetailsResult(originalChar, drawing, new ArrayList<ShapeCompare>(matches), 
							checkIntersections, compareResult, missingMatches, leftShapes);
					if(LOG.isDbg()) {
						System.out.println(cdr.toVerboseString());
					}
					
					allCombinationsResults.add(cdr);
				}
			}
		}
		
		Collections.sort(allCombinationsResults);
		
// ************************************************************************
// ************************ PREFER ABSOLUTE POSITION **********************
// ************************************************************************	
		
		List<CompareDetailsResult> results;
		// Placeholder when nothing survived: no matches, intersection score 0, shape score 100,
		// missing count dsCount and left count 0. The list from nCopies cannot be modified.
		if(allCombinationsResults.isEmpty()) {
			CompareDetailsResult cdr = new CompareDetailsResult(
					originalChar, drawing, Collections.EMPTY_LIST, 0, 100, dsCount, 0);
			results = Collections.nCopies(1, cdr);
		} else { 
			if(ctx.compareAbsolutePosition) {
				allCombinationsResults = getBestResultAccordingToPosition(allCombinationsResults);
			}
			results = allCombinationsResults;
		}
		
		return results;
	}
	
	/**
	 * Depth-first over drawing shapes, one level each. A candidate whose character shape is
	 * already taken replaces that pairing in a forked set, keeping each character shape paired
	 * once. Dummy pairings may coexist up to sDiff: with sDiff 2, the second dummy skips one
	 * existing dummy and is added, while a third replaces one. If every candidate at a level
	 * replaced something, the level is passed through unchanged so a set still reaches the end.
	 */
	private void fillAllCombinations(
			List<List<ShapeCompare>> allCompares, 
			int level, MatchCombination precedants, 
			List<MatchCombination> allCombinations,
			int sDiff, DrawingContext ctx) 
				throws CompareMaxTimeExceededException {
		
		if(level == allCompares.size()) {
			// List.contains relies on MatchCombination's equals, which compares the sets of
			// pairings, so a combination reached again by another replacement path is dropped.
			if(!allCombinations.contains(precedants)) {
				LOG.d("add combination with " + precedants);
				allCombinations.add(precedants);
			}		
		} else {
			List<ShapeCompare> compares = allCompares.get(level);
			boolean found = false;
			if(LOG.isDbg()) {
				System.out.println("fillAllCombinations " + level + ", " + precedants.compares.size() + ", compares: " + compares.size());
			}

			for (int i = 0; i < compares.size(); i++) {
				// A fresh copy per candidate keeps sibling branches from sharing one set.
				MatchCombination newPrecedants = new MatchCombination(precedants);
				
				int missMatchCount = 0;
				boolean replaced = false;
				for (Iterator<ShapeCompare> iterator = precedants.compares.iterator(); iterator.hasNext();) {
					ShapeCompare cmp = iterator.next();
					// Checked inside the innermost loop because the number of sets can grow with
					// the product of the candidate list sizes.
					ctx.checkTime();
					if(cmp.getCharShape().equals(compares.get(i).getCharShape())) {//Comparing shapes from original character?
						if(cmp.getCharShape().equals(MISSING_MATCH)) {//Missing match shape?
							if(missMatchCount<sDiff-1) {
								LOG.d("missing match found: " + cmp);
								missMatchCount++;
								continue;
							}
						}
						MatchCombination forkedNewPrecedants = new MatchCombination(precedants);
						// remove and add keep the running sum consistent, which ordering and
						// trimming rely on.
						forkedNewPrecedants.remove(cmp);
						forkedNewPrecedants.add(compares.get(i));
						fillAllCombinations(allCompares, level + 1, 
								forkedNewPrecedants, allCombinations, sDiff, ctx);
						replaced = true;
						break;
					}
				}
				if(!replaced) {
					newPrecedants.add(compares.get(i));
					fillAllCombinations(allCompares, level + 1, 
							newPrecedants, allCombinations, sDiff, ctx);
					found = true;
				}
			}
			
			// Also reached when the level's candidate list is empty.
			if(!found) {
				fillAllCombinations(allCompares, level + 1, 
						precedants, allCombinations, sDiff, ctx);
			}
		}
	}
	
	public Sign compareAllShapes(Sign drawing, List<Sign> lists) {
		return compareAllShapes(drawing, lists.toArray(new Sign[lists.size()]));
	}
	
	public Sign compareAllShapes(Sign drawing, Sign... lists) {
		List<CompareDetailsResult> compareResult = compareAllShapesDetails(drawing, lists).getCompareDetails();
		// Null when no result comes back; otherwise the sign of the top result.
		return compareResult.isEmpty() ? null : compareResult.get(0).getComparedSign();
	}
	
	public Sign compareAllShapes(Sign drawing, SignRepo repo) {
		List<CompareDetailsResult> compareResult = compareAllShapesDetails(drawing, repo).getCompareDetails();
		return compareResult.isEmpty() ? null : compareResult.get(0).getComparedSign();
	}
	
	/**
	 * The SmartAnalyzer here compares every variant of the drawing against all given signs, with
	 * intersections and position comparison on.
	 */
	public WholeCompareResult compareAllShapesDetails(Sign drawing, Sign... lists) {
		SmartAnalyzer analyzer = new SmartAnalyzer() {
			@Override
			protected List<CompareDetailsResult> compareShapesInternal(Sign preparedDrawing) {
				return compareAllShapesDetailsInternal(preparedDrawing, true, true, lists);
			}
		};
		return analyzer.compareAllShapesDetails(drawing);
	}
	
	/**
	 * Before each variant is compared, every repo group is probed with its first sign, without
	 * intersections, and kept only with no missing matches, a score under MAX_GROUP_COMPARE_LIMIT
	 * and fewer than 5 left lines. Every SmartAnalyzer path calls prepareCompareListsForDrawing
	 * right before compareShapesInternal, so currentCompareList always matches the variant being
	 * compared.
	 */
	public WholeCompareResult compareAllShapesDetails(Sign drawing, SignRepo repo) {
		SmartAnalyzer analyzer = new SmartAnalyzer() {
			private Sign[] currentCompareList;
			
			@Override
			protected void prepareCompareListsForDrawing(Sign preparedDrawing) {
				System.out.println("prepareCompareListsForDrawing for " + preparedDrawing);
				List<Sign> compareList = new ArrayList<Sign>();
				int i = 0;
				//Compare with the first sign of each group and keep only the matching groups
				for (List<Sign> group : repo.getGroups()) {
					List<CompareDetailsResult> result = compareAllShapesDetailsInternal(preparedDrawing, 
							false, true, new Sign[] {group.get(0)});
					if(!result.isEmpty()) {
						CompareDetailsResult compareResult = result.get(0);
						System.out.println("SmartCompareResult: " + compareResult + ", group: " + i);
						if(compareResult.getMissingMatches() == 0 
								&& compareResult.getCompareResult() < Conf.getF("MAX_GROUP_COMPARE_LIMIT")
								&& compareResult.getLeftLines() < 5) {
							System.out.println("Adding group " + i);
							compareList.addAll(group);
						} else {
							System.out.println("Bad compare");
							System.out.println(compareResult.toVerboseString());
						}
					}
					i++;
				}
				currentCompareList = new Sign[compareList.size()];
				compareList.toArray(currentCompareList);
			}
			
			@Override
			protected List<CompareDetailsResult> compareShapesInternal(Sign preparedDrawing) {
				return compareAllShapesDetailsInternal(preparedDrawing, true, true, currentCompareList);
			}
		};
		return analyzer.compareAllShapesDetails(drawing);
	}
	
	public List<CompareDetailsResult> compareAllShapesDetailsInternal(Sign drawing, boolean checkIntersections, 
			boolean usePositionComparator, Sign... lists) throws CompareMaxTimeExceededException {
		DrawingContext ctx = new DrawingContext(drawing, checkIntersections, usePositionComparator);
		return compareAllShapesDetailsInternal(drawing, ctx, lists);
	}
	
	/**
	 * Drawing intersections are computed once and shared by the comparisons with every sign.
	 * details.get(0) in the debug output is safe because compareShapes never returns an empty
	 * list.
	 */
	public List<CompareDetailsResult> compareAllShapesDetailsInternal(Sign drawing, DrawingContext ctx, Sign... lists) 
			throws CompareMaxTimeExceededException {
		List<CompareDetailsResult> result = new ArrayList<CompareDetailsResult>(lists.length);
		drawing.hasArc();
		calculateDrawingContext(ctx);
		for(int i=0; i<lists.length; i++) {
			PeMo.start("compare with " + lists[i].getId());
			List<CompareDetailsResult> details = compareShapes(ctx, lists[i]);
			PeMo.stop();
			result.addAll(details);
			if(LOG.isDbg()) {
				LOG.d("compareShapes: total " + details.size() + ", first: " + details.get(0).getCompareResult() 
						+ " for " + lists[i].getId());
			}
		}
		if(!result.isEmpty()) {
			// A context comparator replaces the natural ordering of CompareDetailsResult for the
			// merged list.
			if(ctx.compareDetailsComparator != null) {
				Collections.sort(result, ctx.compareDetailsComparator);
			} else {
				Collections.sort(result);
			}
		}
		return result;
	}
	
	/**
	 * SmartAnalyzer fills this with at most the three best results, or an empty list.
	 */
	public static class WholeCompareResult {
		List<CompareDetailsResult> compareDetails;
		
		WholeCompareResult(List<CompareDetailsResult> compareDetails) {
			this.compareDetails = compareDetails;
		}
		
		public List<CompareDetailsResult> getCompareDetails() {
			return compareDetails;
		}
	}
	
	/**
	 * A set of pairings with the running sum of their compare results. Ordering puts more pairings
	 * first, then the lower sum, so add and remove must keep the sum in step with the set.
	 */
	public class MatchCombination implements Comparable<MatchCombination> {
		Set<ShapeCompare> compares = new HashSet<ShapeCompare>();
		float compareResult = 0f;
		
		public MatchCombination() {}
		
		public MatchCombination(MatchCombination precedant) {
			compares.addAll(precedant.compares);
			compareResult = precedant.compareResult;
		}
		
		void add(ShapeCompare compare) {
			compares.add(compare);
			compareResult += compare.getCompareResult();
		}
		
		void remove(ShapeCompare compare) {
			if(compares.remove(compare)) {
				compareResult -= compare.getCompareResult();
			}
		}

		@Override
		public int compareTo(MatchCombination o) {
			// Leaving a pairing out always lowers the sum, so by the sum alone the cut to
			// maxMatchCombinationsCount kept incomplete combinations and dropped complete ones.
			if(compares.size() != o.compares.size()) return o.compares.size() - compares.size();
			return compareResult < o.compareResult ? -1 : 
				compareResult > o.compareResult ? 1 : 0;
		}

		@Override
		public boolean equals(Object o) {
			// Equality and hash use the set alone, so List.contains in fillAllCombinations treats
			// equal sets as duplicates whatever order of adds and removes built their sums.
			return o instanceof MatchCombination && compares.equals(((MatchCombination) o).compares);
		}

		@Override
		public int hashCode() {
			return compares.hashCode();
		}

		@Override
		public String toString() {
			return "MatchCombination (" + compares.size() + ") {compareResult=" + compareResult
					+ ", compares=" + compares + "}";
		}
		
	}
	
	/**
	 * One direction of a shape pair: determineIntersections stores the first array from
	 * IntersectionUtils.findIntersections under (source1, source2) and the second under (source2,
	 * source1). Lookups match on shape1.
	 */
	static class Intersections {
		ComparableShape shape1;
		ComparableShape shape2;
		List<LineIntersection> intersections;
		
		Intersections(ComparableShape shape1, ComparableShape shape2, 
				List<LineIntersection> intersections) {
			this.shape1 = shape1;
			this.shape2 = shape2;
			this.intersections = intersections;
		}

		@Override
		public String toString() {
			return "Intersections: " + intersections.size() + 
					", " + intersections + ", for shape1 " 
					+ shape1.toStringShort() + " and shape2 " + shape2.toStringShort();
		}		
	}
	
	/**
	 * For each pairing, compares where its character shape meets other character shapes with where
	 * its drawing shape meets the drawing partners of those shapes, then averages over the
	 * pairings. Example: two pairings scoring 0.2 and 0 give 0.1. The wider character intersection
	 * list is built lazily, at most once per call, and only when a character shape has no
	 * within-segment intersections but its drawing shape has some.
	 */
	private float checkIntersections(DrawingContext ctx, Sign originalChar, Set<ShapeCompare> shapeCompares) {
		float result;
		if(shapeCompares.isEmpty()) {
			result = 0;
		} else {
			List<Intersections> cIntersects = determineIntersections(originalChar, true);
			List<Intersections> cIntersectsOverSegments = null;
			
			result = 0;
			
			for (ShapeCompare shapeCompare : shapeCompares) {
				// Only intersections with other paired drawing shapes count; unpaired drawing
				// shapes are ignored.
				List<Intersections> dInters = findDIntersects(shapeCompare.getDrawingShape(), ctx.dIntersects, shapeCompares);
				List<Intersections> cInters = findIntersects(shapeCompare.getCharShape(), cIntersects);
				
				if(LOG.isTrace()) {
					System.out.println("xxxxx checkIntersections for " + shapeCompare);
					System.out.println("dInters: " + dInters.size() + ", " + dInters);
					System.out.println("cInters: " + cInters.size() + ", " + cInters);
				}
	
				if(cInters.isEmpty()) {
					if(dInters.size() > 0) {
						if(cIntersectsOverSegments==null) {
							cIntersectsOverSegments = determineIntersections(originalChar, false);
						}
						cInters = findIntersects(shapeCompare.getCharShape(), cIntersectsOverSegments);
						if(LOG.isDbg()) {
							System.out.println("Trying find intersections over segments, found: " + 
									cInters.size() + ", " + cInters);
						}
					}
					if(cInters.isEmpty()) {
						// No character intersections at all: each drawing intersection costs half
						// the missing distance, so 3 of them cost 1.5 times
						// INTERSECTION_MISSING_DISTANCE.
						result += INTERSECTION_MISSING_DISTANCE/2 * dInters.size();
						continue;
					}
				}
				
				List<Intersections> dIntersWithinSegments = findIntersects(shapeCompare.getDrawingShape(), ctx.dIntersectsWithinSegments);
				if(LOG.isTrace()) {
					System.out.println("dIntersWithinSegments: " + dIntersWithinSegments);
				}
				
				for (Intersections cInter : cInters) {
					// The drawing points are those where this drawing shape meets the drawing
					// shape paired with cInter.shape2. Within-segment points are preferred; the
					// wider list is used when they are absent or fewer than the character points.
					List<LineIntersection> dInterPoints = findMatchingIntersects(shapeCompares, cInter.shape2, 
							dIntersWithinSegments, 
							cInter.shape1);
					if(dInterPoints.isEmpty() || cInter.intersections.size() > dInterPoints.size()) {
						dInterPoints = findMatchingIntersects(shapeCompares, cInter.shape2, dInters, cInter.shape1);
					}
					
					result += calculateAvgDistance(cInter.intersections, dInterPoints);
				}
			}
			
			result /= shapeCompares.size(); 
		}
		return result;
	}
	
	/**
	 * Each character point is scored by its nearest drawing point, INTERSECTION_MAX_DISTANCE times
	 * the absolute relative difference; character points beyond the drawing list's size cost the
	 * missing distance instead. Example: 3 character points and 1 drawing point give one
	 * nearest-distance score plus two missing penalties, divided by 3. Empty l1 gives the missing
	 * distance when l2 has points, else 0. One drawing point may serve as nearest for several
	 * character points.
	 */
	private float calculateAvgDistance(
			List<LineIntersection> l1, List<LineIntersection> l2) {
		float result = 0;
		int total = 0;
		
		if(LOG.isTrace()) {
			System.out.println("calculateAvgDistance: intersections l1: " + l1.size() + 
					", intersections l2: " + l2.size());
		}
		
		if(l1.size()>0) {
			for (int i = 0; i < l1.size(); i++) {
				if(i >= l2.size()) {
					result += INTERSECTION_MISSING_DISTANCE;
					if(LOG.isTrace()) {
						System.out.println("Missing distance, total: " + result);
					}
				} else {
					float intDistanceMin = Float.MAX_VALUE;
					LineIntersection lin1 = l1.get(i); 
					for (int j = 0; j < l2.size(); j++) {
						LineIntersection lin2 = l2.get(j);
						float intDistance = INTERSECTION_MAX_DISTANCE * Math.abs(lin1.getRelativeDiff(lin2));
						if(intDistance < intDistanceMin) {
							intDistanceMin = intDistance;
						}
						if(LOG.isTrace()) {
							System.out.println("Intersection relative Distance: " + intDistance + " [" + 
									lin1.getRelativeDistanceToHighestEnd() + " - " + 
									lin2.getRelativeDistanceToHighestEnd() + "]");
						}
					}
					if(LOG.isDbg() && l2.size()>1) {
						System.out.println("Intersection MIN relative Distance: " + intDistanceMin);
					}
					result += intDistanceMin;
				}
				total++;	
			}
		} else {
			result = INTERSECTION_MISSING_DISTANCE * l2.size();
			total = l2.size();
		}
		if(total > 0) {
			result /= total;
		}
		return result;
	}
	
	/**
	 * Finds the pairing whose character shape is charShape and collects every drawing point where
	 * a listed drawing shape meets that pairing's drawing shape; an empty list when no pairing
	 * uses charShape.
	 */
	private List<LineIntersection> findMatchingIntersects(
			Set<ShapeCompare> shapeCompares, ComparableShape charShape, 
			List<Intersections> dInters,
			ComparableShape intersectedCharShape) {
		for (ShapeCompare compare : shapeCompares) {
			if(compare.getCharShape().equals(charShape)) {
				List<LineIntersection> list = new ArrayList<LineIntersection>();
				for (Intersections dInter : dInters) {
					boolean eq = dInter.shape2.equals(compare.getDrawingShape());
					if(LOG.isTrace()) {
						System.out.println("findMatchingIntersects " + eq + 
								" by comparing cShape " + charShape.toStringShort() + " with " + dInter +
								", shapeCompare: " + compare);
						if(eq) {
							System.out.println("findMatchingIntersects 1 " + charShape.toStringShort() + 
									" vs. " + intersectedCharShape.toStringShort());
							System.out.println("findMatchingIntersects 2 " + compare.getDrawingShape().toStringShort() + 
									" vs. " + dInter.shape1.toStringShort());
							System.out.println("findMatchingIntersects " + dInter.intersections);
						}
					}
					
					if(eq) {
						list.addAll(dInter.intersections);
					}
				}
				
				return list;
			}
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Returns a new list, so findDIntersects can remove entries without touching the cached
	 * context lists.
	 */
	private List<Intersections> findIntersects(ComparableShape s1, List<Intersections> dIntersects) {
		List<Intersections> result = new ArrayList<Intersections>();
		for (Intersections inter : dIntersects) {
			if(inter.shape1.equals(s1)) {
				result.add(inter);
			}
		}
		if(LOG.isDbg() && result.isEmpty()) {
			System.out.println("findIntersects: nothing found for " + s1 + ", dIntersects: " + dIntersects.toString());
		}
		return result;
	}
	
	private List<Intersections> findDIntersects(ComparableShape s1, List<Intersections> dIntersects, Set<ShapeCompare> compares) {
		List<Intersections> result = findIntersects(s1, dIntersects);
		for (Iterator<Intersections> it = result.iterator(); it.hasNext();) {
			Intersections inter = it.next();
			boolean matched = false;
			for(ShapeCompare comp:compares) {
				if(comp.getDrawingShape().equals(inter.shape2)) {
					matched = true;
					break;
				}
			}
			if(!matched) {
				it.remove();
			}
		}
		return result;
	}
	
	/**
	 * Checks each unordered pair once, n(n-1)/2 pairs for n shapes; fewer than two shapes give an
	 * empty list. Each direction's points are filtered to the canvas margin, sorted by
	 * LineIntersection's own ordering, and stored only when non-empty.
	 */
	public List<Intersections> determineIntersections(Sign shapeList, boolean withinSegments) {
		List<Intersections> result = new ArrayList<Intersections>();
		List<ComparableShape> sList = shapeList.getShapeList();
		for(int i=0; i<sList.size()-1; i++) {
			ComparableShape source1 = sList.get(i);
			for(int j=i+1; j<sList.size(); j++) {
				ComparableShape source2 = sList.get(j);
					List<LineIntersection>[] intersects = IntersectionUtils.findIntersections(source1, source2, withinSegments);
					filterOutOfBoundIntersections(intersects[0]);
					if(!intersects[0].isEmpty()) {
						Collections.sort(intersects[0]);
						result.add(new Intersections(source1, source2, intersects[0]));
					}
					filterOutOfBoundIntersections(intersects[1]);
					if(!intersects[1].isEmpty()) {
						Collections.sort(intersects[1]);
						result.add(new Intersections(source2, source1, intersects[1]));
					}
			}
		}
		if(LOG.isTrace()) {
			System.out.println("xxxxx detemineIntersections total: " + result.size());
			int i = 1;
			for (Intersections inter : result) {
				System.out.println("Intersection " + i + " " + inter);
				i++;
			}
		}
		
		return result;
	}
	
	/**
	 * Points further than 0.3 outside the 1 by 2 canvas are removed in place through the iterator.
	 */
	private void filterOutOfBoundIntersections(List<LineIntersection> intersects) {
		for(Iterator<LineIntersection> it=intersects.iterator(); it.hasNext();) {
			PointF p = it.next().intersectionPoint;
			if(p.x<-0.3f || p.x>1.3f || p.y<-0.3f || p.y>2.3f) {
				if(LOG.isDbg()) {
					System.out.println("Filtering out of bounded " + p);
				}
				it.remove();
			}
		}
	}
	
	/**
	 * Absolute difference between the smaller value of each pair. Example: (1, 3) and (2, 5) give
	 * |1 - 2| = 1.
	 */
	private float calculateMin(float a1, float a2, float b1, float b2) {
		float res1 = Math.min(a1, a2);
		float res2 = Math.min(b1, b2);
		float result = Math.abs(res1-res2);
		if(LOG.isDbg()) {
			System.out.println("calculateMin: " + result + " for [" + a1 + ", " + a2 + "] [" + b1 + ", " + b2 + "]");
		}
		return result;
	}
	
		
	/**
	 * Shift comes from the drawing's left-top point and zoom from fitting it into the canvas. When
	 * the shift is zero and the zoom 1 the same instance is returned, otherwise the result of
	 * transform.
	 */
	public Sign shiftZoomAndTransform(Sign drawing) {
		PointF shift = PointUtils.getLeftTopPoint(drawing.getShapeList());
		float zoom = PointUtils.calculateZoom(drawing.getShapeList(), 
				shift, 
				CANVAS_WIDTH, CANVAS_HEIGHT);
		
		if(LOG.isDbg()) {
			System.out.println("shift: " + shift + ", zoom: " + zoom);
		}
		
		return (PointUtils.nullEqual(shift.x) && PointUtils.nullEqual(shift.y) && 
				PointUtils.floatsEqual(zoom, 1)) ? 
						drawing : drawing.transform(shift, zoom, true);
	}


// ************************************************************************
// ******************************* Handwriting ****************************
// ************************************************************************
	
	public Sign prepareDrawing(Sign drawing, boolean arcDesegment) {
		return prepareDrawing(drawing, arcDesegment, false, true);
	}

	public Sign prepareDrawing(Sign drawing, boolean arcDesegment, boolean desegmentBeforeArc) {
		return prepareDrawing(drawing, arcDesegment, desegmentBeforeArc, true);
	}

	/**
	 * Steps run in a fixed order: trim each shape, optionally shift and zoom, join, optionally
	 * replace runs with arcs, then desegment. Trimming is called on the input's shapes before any
	 * transform, and SmartAnalyzer calls this repeatedly on the same input drawing.
	 */
	public Sign prepareDrawing(Sign drawing, boolean arcDesegment, boolean desegmentBeforeArc, boolean shiftZoom) {
		for(ComparableShape sh:drawing.getShapeList()) {
			sh.trimNulllengthShapes();
		}
		if(shiftZoom) {
			drawing = shiftZoomAndTransform(drawing);
		}
		PeMo.start("prepareDrawingJoin");
		drawing = ShapeUtils.join(drawing);
		PeMo.stop();
		if(arcDesegment) {
			PeMo.start("prepareDrawingReplaceWithArcs");
			drawing = arcApproximation.replaceWithArcs(drawing, desegmentBeforeArc);
			PeMo.stop();
		}
		PeMo.start("prepareDrawingDesegement");
		drawing = ShapeUtils.desegment(drawing);
		PeMo.stop();
		return drawing;
	}
	
	/**
	 * Each result gets as addon the summed squared endpoint distances between character and
	 * drawing shapes, endpoints crossed when directions differ, minus the smallest such sum, and
	 * the list is sorted by addon plus compare result. Example: sums 0.5 and 0.2 give addons 0.3
	 * and 0; with scores 1.0 and 1.2 the totals are 1.3 and 1.2, so the second comes first. A
	 * single result is returned without an addon. The addons are written onto the shared result
	 * objects.
	 */
	private List<CompareDetailsResult> getBestResultAccordingToPosition(List<CompareDetailsResult> results) {
		List<CompareDetailsResult> bestWithSameValue = new ArrayList<CompareDetailsResult>(results);
		if(bestWithSameValue.size()!=1) {
			float bestDiff = Float.MAX_VALUE;
			for (int i=0; i<bestWithSameValue.size(); i++) {
				CompareDetailsResult cdr = results.get(i);
				float diff = 0;
				for (ShapeCompare match : cdr.getMatches()) {
					PointF drawingStart;
					if(match.isSameDirection()) {
						drawingStart = match.getDrawingShape().getStart();
					} else {
						drawingStart = match.getDrawingShape().getEnd();
					}
					PointF drawingEnd = match.isSameDirection() ? match.getDrawingShape().getEnd() : match.getDrawingShape().getStart();
					diff = PointUtils.calculateSqrDistance(match.getCharShape().getStart(), drawingStart) + diff
							+ PointUtils.calculateSqrDistance(match.getCharShape().getEnd(), drawingEnd);
				}
				cdr.setOverallValueAddon(diff);
				if(diff < bestDiff ) {
					bestDiff = diff; 
				}
			}
			for(int i=0; i<bestWithSameValue.size(); i++) {
				CompareDetailsResult cdr = results.get(i);
				cdr.setOverallValueAddon(cdr.getOverallValueAddon() - bestDiff);
			}	
			Collections.sort(bestWithSameValue, new Comparator<CompareDetailsResult>() {
				@Override
				public int compare(CompareDetailsResult o1, CompareDetailsResult o2) {
					return Float.compare(calculateAltOverallValue(o1), calculateAltOverallValue(o2));	
				}

				private float calculateAltOverallValue(CompareDetailsResult o1) {
					return o1.getOverallValueAddon() + o1.getCompareResult();
				}
				
			});
		}
		
		return bestWithSameValue;
	}
	
	/**
	 * Retry driver: subclasses supply compareShapesInternal and may narrow the candidate signs per
	 * drawing variant in prepareCompareListsForDrawing.
	 */
	abstract class SmartAnalyzer {
		
		/**
		 * Prepare lists to be compared for this drawing.
		 * Here you could materialize some lists and predetermine which
		 * lists should be best for compare or not.
		 */
		protected void prepareCompareListsForDrawing(Sign preparedDrawing) {}
		
		protected abstract List<CompareDetailsResult> compareShapesInternal(Sign preparedDrawing);
		
		/**
		 * The first attempt uses the drawing without arcs. Further attempts run only while the
		 * best result is not accepted: arcs, then arcs with desegmenting first, each only if arcs
		 * were produced; then joins of adjacent lines; then arcs turned back into lines. Results
		 * from all attempts are merged and re-sorted each time, and only the top three are kept.
		 */
		protected WholeCompareResult compareAllShapesDetails(Sign drawing) {
			PeMo.start("prepareDrawing");
			Sign basicDrawing = prepareDrawing(drawing, false);
			PeMo.stop();
			PeMo.start("compareAllShapes");
			prepareCompareListsForDrawing(basicDrawing);
			List<CompareDetailsResult> result = compareShapesInternal(basicDrawing);
			PeMo.stop();
			
			if(LOG.isDbg()) {
				System.out.println("***** COMPARE FIRST *****");
				debugResults(basicDrawing, result);
			}
			
			if(result.isEmpty() || !acceptedResult(result.get(0))) {
				if(LOG.isDbg()) {
					System.out.println("Trying with arcs...");
				}
				PeMo.start("prepareDrawingWithArc");
				Sign drawingArcs = prepareDrawing(drawing, true, false);
				PeMo.stop();
				List<CompareDetailsResult> result2;
				if(drawingArcs.hasArc()) {
					PeMo.start("compareAllShapesWithArcs");
					prepareCompareListsForDrawing(drawingArcs);
					result2 = compareShapesInternal(drawingArcs);
					PeMo.stop();
					result.addAll(result2);
					
					if(LOG.isDbg()) {
						System.out.println("***** COMPARE WITH ARCS *****");
						debugResults(drawingArcs, result2);
					}
					
					Collections.sort(result);

					if(result.isEmpty() || !acceptedResult(result.get(0))) {
						PeMo.start("prepareDrawingWithArcDesegment");
						Sign drawingArcsDesegment = prepareDrawing(drawing, true, true);
						PeMo.stop();
						if(drawingArcsDesegment.hasArc()) {
							PeMo.start("compareAllShapesWithArcs");
							prepareCompareListsForDrawing(drawingArcsDesegment);
							result2 = compareShapesInternal(drawingArcsDesegment);
							PeMo.stop();
							result.addAll(result2);
							
							if(LOG.isDbg()) {
								System.out.println("***** COMPARE WITH ARCS DESEGMENT *****");
								debugResults(drawingArcsDesegment, result2);
							}
							
							Collections.sort(result);
						}
					}
				}
				
				if(result.isEmpty() || !acceptedResult(result.get(0))) {
					// Joins are tried for 2 to 5 shapes, one adjacent pair at a time, each
					// starting from the unjoined drawing, stopping at the first accepted result.
					int count = basicDrawing.getShapeList().size();
					if(count < 6 && count > 1) {
						PeMo.start("compareAllShapesWithLineJoins");
						for (int i = 0; i < count - 1; i++) {
							Sign prepareDrawing = checkAndJoinNextLine(basicDrawing, i);
							if(prepareDrawing != null) {
								prepareCompareListsForDrawing(prepareDrawing);
								result2 = compareShapesInternal(prepareDrawing);
								
								if(LOG.isDbg()) {
									System.out.println("***** COMPARE WITH JOINED LINES " + i + " *****");
									debugResults(prepareDrawing, result2);
								}							
								
								result.addAll(result2);
								Collections.sort(result);
							
								if(!result.isEmpty() && acceptedResult(result.get(0))) {
									break;
								}
							}
						}
						PeMo.stop();
					}
				}
				
				if(result.isEmpty() || !acceptedResult(result.get(0))) {
					PeMo.start("compareAllShapesWithArcInterpolations");
					// Each arc of at most 180 degrees sweep is replaced in turn by its recorded
					// original lines, or by an interpolation with 10 as argument, and then joined
					// with the next shape or else the previous one. If no arcs were produced, this
					// loop finds no Arc and does nothing.
					for (int i = 0; i < drawingArcs.getShapeList().size(); i++) {
						ComparableShape shape = drawingArcs.getShapeList().get(i);
						if(shape instanceof Arc) {
							Sign prepareDrawing = new Sign(drawingArcs);
							Arc arcShape = (Arc)shape;
							if(Math.abs(arcShape.sweepAngle) > 180) {
								continue;
							}
							if(LOG.isDbg()) {
								System.out.println("Trying interpolate the arc " + arcShape);
							}
							Multiline interpolatedShape;
							if(arcShape.getOriginalShape() != null) {
								interpolatedShape = arcShape.getOriginalShape();
							} else {
								interpolatedShape = arcShape.interpolate(10);
							}
							prepareDrawing.getShapeList().set(i, interpolatedShape);
							Sign joinedDrawing = checkAndJoinNextLine(prepareDrawing, i);
							if(joinedDrawing != null) {
								prepareDrawing = joinedDrawing;
							} else if(i>0) {
								joinedDrawing = checkAndJoinNextLine(prepareDrawing, i-1);
								if(joinedDrawing != null) {
									prepareDrawing = joinedDrawing;
								}
							}
							// The first pass compares the variant as is; the second re-runs
							// prepareDrawing without arcs on it. Acceptance ends only these two
							// passes, while the loop over arcs goes on.
							for(int j=0; j<2; j++) {
								Sign prepared;
								if(j==0) {
									prepared = prepareDrawing;
								} else {
									prepared = prepareDrawing(prepareDrawing, false);
								}
								prepareCompareListsForDrawing(prepared);
								result2 = compareShapesInternal(prepared);
								if(LOG.isDbg()) {
									System.out.println("***** COMPARE INTERPOLATION " + i + "(" + (j==1?"prepared":"not prepared") + ") *****");
									debugResults(prepared, result2);
								}
								result.addAll(result2);
								Collections.sort(result);
								if(!result.isEmpty() && acceptedResult(result.get(0))) {
									break;
								}
							}
						}
					}
					
					PeMo.stop();
				}
			}
			
			WholeCompareResult result1;
			if(result.size()==0) {
				result1 = new WholeCompareResult(Collections.EMPTY_LIST);
			} else {
				Collections.sort(result);
				
				//Take only the best results
				List<CompareDetailsResult> resultBest = new ArrayList<CompareDetailsResult>();
				for (int i=0; i<result.size() && i<3; i++) {
					resultBest.add(result.get(i));
				}
				
				if(LOG.isDbg()) {
					System.out.println("***** COMPARE OVERALL *****");
					debugResults(drawing, result);
				}
				
				PeMo.print();
				
				result1 = new WholeCompareResult(resultBest);
			}
			
			return result1;
		}
		
		/**
		 * Needs both an overall value below OVERALL_LIMIT and no drawing shape left unpaired.
		 */
		private boolean acceptedResult(CompareDetailsResult result) {
			return result.getOverallValue() < OVERALL_LIMIT && result.getLeftLines() == 0;
		}
		
		/**
		 * Returns a copy with shapes idx and idx + 1 merged into one Multiline when both are
		 * Multilines, the first ends where the next starts, and their angle difference is below 45
		 * degrees; example: average angles 10 and 40 give 30 and join. Otherwise null.
		 */
		private Sign checkAndJoinNextLine(Sign drawing, int idx) {
			Sign prepareDrawing = null;
			if(idx < drawing.getShapeList().size() - 1) {
				ComparableShape shape = drawing.getShapeList().get(idx);
				ComparableShape nextShape = drawing.getShapeList().get(idx + 1);
				if(shape instanceof Multiline && nextShape instanceof Multiline) {
					if(shape.getEnd().equalsFloat(nextShape.getStart())) {
						float cmp = compareLines((Multiline)shape, (Multiline)nextShape);
						if(cmp < 45) {
							prepareDrawing = new Sign(drawing);
							prepareDrawing.getShapeList().set(idx, ((Multiline)shape).add((Multiline)nextShape));
							prepareDrawing.getShapeList().remove(idx+1);
						} else {
							if(LOG.isDbg()) {
								System.out.println("COMPARE WITH JOINED LINES " + idx + " skipped, compare: " + cmp);
							}	
						}
					}
				}
			}

			return prepareDrawing;
		}
	}
	
	/**
	 * Prints a table: the drawing and compared sign ids, one summary per result, then per drawing
	 * shape its compare score and character shape under each result, or a dash when unpaired.
	 */
	private void debugResults(Sign drawing, List<CompareDetailsResult> result) {
		System.out.print(drawing.getId());
		int i = 0;
		for (i=0; i<result.size(); i++) {
			System.out.print("\t" + result.get(i).getComparedSign().getId());
		}
		System.out.println();
		System.out.print("0");
		for (i=0; i<result.size(); i++) {
			CompareDetailsResult details = result.get(i);
			System.out.print("\t" + details.toString());
		}
		
		System.out.println();
		for(Iterator<ComparableShape> it = drawing.getShapeList().iterator(); it.hasNext();) {
			ComparableShape shape = it.next();
			System.out.print(shape.toStringShort());
			
			for (i=0; i<result.size(); i++) {
				CompareDetailsResult details = result.get(i);
				boolean found = false;
				for (ShapeCompare compare : details.getMatches()) {
					if(compare.getDrawingShape().equals(shape)) {
						System.out.print("\t" + compare.getCompareResult() + " (" + compare.getCharShape() + ")");
						found = true;
					}
				}
				if(!found) {
					System.out.print("\t-");
				}
			}

			System.out.println();
		}
		System.out.println();
	}
	
	//Average intersection distance between the drawing and the original character for the given matches
	public float checkIntersections(Sign drawing, Sign originalChar, Set<ShapeCompare> shapeCompares) {
		// A fresh context is built so the drawing's intersections are computed for this call.
		DrawingContext ctx = new DrawingContext(drawing, true, true);
		calculateDrawingContext(ctx);
		return checkIntersections(ctx, originalChar, shapeCompares);
	}
	
	/**
	 * Fills both cached lists: the wider one, computed with withinSegments false, feeds
	 * findDIntersects and the fallback matching; the within-segment one is preferred when matching
	 * intersection points.
	 */
	private void calculateDrawingContext(DrawingContext dc) {
		if(LOG.isDbg()) {
			System.out.println("xxxx Calculate drawings intersections over segments");
		}
		dc.dIntersects = determineIntersections(dc.drawing, false);

		if(LOG.isDbg()) {
			System.out.println("xxxx Calculate drawings intersections within segments");
		}
		dc.dIntersectsWithinSegments = determineIntersections(dc.drawing, true);
		
		if(LOG.isDbg()) {
			System.out.println("xxxx Calculate drawings intersections total " + dc.dIntersects.size() + " and " + 
					dc.dIntersectsWithinSegments.size() + " found");
		}
	}
}
