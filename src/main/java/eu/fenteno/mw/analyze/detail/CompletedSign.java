/*
 * Extends a sign so that each shape carries a completion record: its type (drawn, current or a
 * suggestion) plus the shape it completes, kept in a map that the overridden add and remove
 * methods hold in step with the shape list. Built from a comparison between the drawing and a
 * character sign, it scales and shifts that character sign onto the drawn shapes' bounding box. It
 * then pairs every matched drawn endpoint with the corresponding endpoint of the adjusted
 * character, and grades similarity from the summed endpoint distances and the comparison's overall
 * value. animateToAdjust uses those pairs to move endpoints one after another, rewriting the
 * shapes of a separate corrected sign. The adjusted sign, the endpoint list and the total distance
 * are computed on first use and then kept, so all shapes should be added before any of them is
 * requested.
 */
package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.analyze.CompareDetailsResult;
import eu.fenteno.mw.analyze.ShapeAnalyzer;
import eu.fenteno.mw.analyze.ShapeCompare;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.MetaSign;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Shape;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.L;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representing completed sign using the manual drawing, older completions, adjustments.
 */
public class CompletedSign extends Sign implements DrawingHint {

    private static final L LOG = L.getLog("CompletedSign");

    /**
     * Borders for the overall compare value.
     */
    public final static float[] NOTE_BORDERS = {0, 150, 300, 500};

    /**
     * Borders for the average endpoint difference.
     */
    public final static float[] AVG_DIFF_NOTE_BORDERS = {.075f, .15f, .3f, 1f};

    /**
     * Maps each shape in the list to its completion record; getShapes and getCompletions
     * dereference the entry without a null check, so every listed shape needs one, which addShape
     * always supplies.
     */
    private Map<ComparableShape, Completion> shapeTypes = new HashMap<ComparableShape, Completion>();

    /**
     * Built lazily by adjustCharSign; shapes are looked up in it by the same index as in charSign.
     */
    private Sign adjustedCharSign;
    /**
     * -1 means not yet summed; a real total is a sum of distances and so is never negative.
     */
    private float totalEndpointDiff = -1;
    /**
     * Null until getEndpointsToAdjust first fills it; later calls reuse the same list and its
     * per-endpoint animation flags.
     */
    private List<Endpoint> endpointsToAdjust;
    private ShapeCompare currentMatch;
    /**
     * Float.MAX_VALUE stands until a caller sets a value; nothing in this class reads either
     * field.
     */
    private float beforeCompareValue = Float.MAX_VALUE, afterCompareValue = Float.MAX_VALUE;
    private int bestDrawingIdx = -1;

    private CompareDetailsResult compareResult;
    private MetaSign charSign;

    /**
     * Starts with an empty shape list and wraps the compared character sign in a MetaSign whose
     * metadata is collected once here, so the intersection and same-endpoint queries below have
     * data to read.
     */
    public CompletedSign(CompareDetailsResult compareResult) {
        super("CompletedSign", new ArrayList<ComparableShape>());
        this.compareResult = compareResult;
        charSign = new MetaSign(compareResult.getComparedSign());
        charSign.collectMetadata();
    }

    @Override
    public void addShape(final ComparableShape shape) {
        // A plain add records the shape as DRAWN, with the shape as both the shape to complete and
        // its own completion.
        addShape(shape, CompletionType.DRAWN, shape, shape);
    }

    @Override
    public void addShape(ComparableShape shape, CompletionType completionType, ComparableShape shape2complete, ComparableShape completed) {
        // The shape goes into the list first and the map second, so both stay in step; an existing
        // key has its record replaced.
        super.addShape(shape);
        if (LOG.isDbg() && (completionType == CompletionType.SUGGESTION || completionType == CompletionType.CURRENT_SUGGESTION)) LOG.d("Add suggestion shape " + shape);
        shapeTypes.put(shape, new Completion(completed, shape2complete, completionType));
    }

    @Override
    public List<ComparableShape> getShapes(CompletionType... completionTypes) {
        // Keeps list order and tests each shape against the requested types; the break stops a
        // shape from being added twice when a type is passed twice, and no types yield an empty
        // list.
        List<ComparableShape> result = new ArrayList<ComparableShape>();
        for (ComparableShape cs : getShapeList()) {
            Completion ct = shapeTypes.get(cs);
            for (CompletionType completionType : completionTypes) {
                if (ct.type == completionType) {
                    result.add(cs);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same filter as getShapes, but returns the completion records instead of the shapes.
     */
    public List<Completion> getCompletions(CompletionType... completionTypes) {
        List<Completion> result = new ArrayList<Completion>();
        for (ComparableShape cs : getShapeList()) {
            Completion ct = shapeTypes.get(cs);
            for (CompletionType completionType : completionTypes) {
                if (ct.type == completionType) {
                    result.add(ct);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a shape that was never added here or has been removed.
     */
    public Completion getCompletion(ComparableShape shape) {
        return shapeTypes.get(shape);
    }

    /**
     * For each character shape that crosses charShape, finds every match pointing at it and keeps
     * the matched drawing shape only when it is tagged DRAWN or CURRENT; the result holds drawing
     * shapes paired with the original intersection point, one entry per qualifying match.
     */
    public List<MetaSign.ShapeIntersection> getAllDrawnShapesWithIntersections(ComparableShape charShape) {
        List<MetaSign.ShapeIntersection> intersections = charSign.getIntersections(charShape);
        List<MetaSign.ShapeIntersection> result = new ArrayList<MetaSign.ShapeIntersection>();
        for (MetaSign.ShapeIntersection inter : intersections) {
            for (ShapeCompare compare : compareResult.getMatches()) {
                if (inter.getIntersectedShape().equals(compare.getCharShape())) {
                    // is drawn?
                    Completion type = shapeTypes.get(compare.getDrawingShape());
                    if (type != null && (type.type == CompletionType.DRAWN || type.type == CompletionType.CURRENT)) {
                        result.add(new MetaSign.ShapeIntersection(compare.getDrawingShape(), inter.getLineIntersection()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps the intersections whose crossing character shape has no match at all; these still
     * refer to character shapes, not drawn ones.
     */
    public List<MetaSign.ShapeIntersection> getAllNotDrawnShapesWithIntersections(ComparableShape charShape) {
        List<MetaSign.ShapeIntersection> intersections = charSign.getIntersections(charShape);
        List<MetaSign.ShapeIntersection> result = new ArrayList<MetaSign.ShapeIntersection>();
        loop:
        for (MetaSign.ShapeIntersection inter : intersections) {
            for (ShapeCompare compare : compareResult.getMatches()) {
                if (inter.getIntersectedShape().equals(compare.getCharShape())) {
                    // One match is enough to drop the intersection, so the labelled continue skips
                    // the add.
                    continue loop;
                }
            }
            result.add(inter);
        }
        return result;
    }

    /**
     * Looks for another matched character shape that shares an X value with charShape, and returns
     * the X of its drawn endpoint when it lies within maxDiff of drawnShape's end. For example,
     * with maxDiff 5, a drawn end at x 102 and a neighbour start at x 100, the result is 100. The
     * first hit in match order wins, and null means none qualifies.
     */
    public Float adjustEndpointUsingDrawnShapeWithSameX(ComparableShape charShape, Shape drawnShape, float maxDiff, boolean sameDirection) {
        List<MetaSign.SameEndpoint> sameXEndpoints = charSign.getWithSameXEndpoints(charShape);
        for (ShapeCompare cmp : compareResult.getMatches()) {
            // The match of charShape itself is skipped, so only neighbours can supply the value.
            if (!cmp.getCharShape().equals(charShape)) {
                // for each test if the shape is already drawn
                for (MetaSign.SameEndpoint e : sameXEndpoints) {
                    if (cmp.getCharShape().equals(e.getShape())) {
                        // The neighbour's ends are flipped by its own match direction, and the
                        // required SameEnd kind depends on sameDirection.
                        PointF start = (!cmp.isSameDirection()) ? cmp.getDrawingShape().getEnd() : cmp.getDrawingShape().getStart();
                        PointF end = (!cmp.isSameDirection()) ? cmp.getDrawingShape().getStart() : cmp.getDrawingShape().getEnd();
                        if (Math.abs(start.getX() - drawnShape.getEnd().getX()) < maxDiff &&
                                e.getSameEnds().contains(sameDirection ? MetaSign.SameEnd.START_END : MetaSign.SameEnd.START_START))
                            return start.getX();
                        if (Math.abs(end.getX() - drawnShape.getEnd().getX()) < maxDiff &&
                                e.getSameEnds().contains(sameDirection ? MetaSign.SameEnd.END_END : MetaSign.SameEnd.END_START))
                            return end.getX();
                    }
                }
            }
        }
        return null;
    }

    public Float adjustEndpointUsingDrawnShapeWithSameY(ComparableShape charShape, Shape drawnShape, float maxDiff, boolean sameDirection) {
        // Same as the X variant, comparing Y.
        List<MetaSign.SameEndpoint> sameYEndpoints = charSign.getWithSameYEndpoints(charShape);
        // Returns the first qualifying Y in match order, or null when none lies within maxDiff.
        for (ShapeCompare cmp : compareResult.getMatches()) {
            if (!cmp.getCharShape().equals(charShape)) {
                // for each test if the shape is already drawn
                for (MetaSign.SameEndpoint e : sameYEndpoints) {
                    if (cmp.getCharShape().equals(e.getShape())) {
                        PointF start = (!cmp.isSameDirection()) ? cmp.getDrawingShape().getEnd() : cmp.getDrawingShape().getStart();
                        PointF end = (!cmp.isSameDirection()) ? cmp.getDrawingShape().getStart() : cmp.getDrawingShape().getEnd();
                        if (Math.abs(start.getY() - drawnShape.getEnd().getY()) < maxDiff &&
                                e.getSameEnds().contains(sameDirection ? MetaSign.SameEnd.START_END : MetaSign.SameEnd.START_START))
                            return start.getY();
                        if (Math.abs(end.getY() - drawnShape.getEnd().getY()) < maxDiff &&
                                e.getSameEnds().contains(sameDirection ? MetaSign.SameEnd.END_END : MetaSign.SameEnd.END_START))
                            return end.getY();
                    }
                }
            }
        }
        return null;
    }

    public MetaSign getCharSign() {
        return charSign;
    }

    public CompareDetailsResult getCompareResult() {
        return compareResult;
    }

    /**
     * Builds the adjusted character sign once: the zoom is the smaller of the drawing's width and
     * height ratios to the canvas, so a width ratio of 0.5 and a height ratio of 0.8 give 0.5 and
     * the whole character fits. A drawing with zero width or height gives zoom 0.
     */
    public Sign adjustCharSign() {
        if (adjustedCharSign == null) {
            PointF ltp = PointUtils.getLeftTopPoint(getShapeList());
            PointF rbp = PointUtils.getRightBottomPoint(getShapeList());
            float zoom = Math.min((rbp.x - ltp.x) / ShapeAnalyzer.CANVAS_WIDTH, (rbp.y - ltp.y) / ShapeAnalyzer.CANVAS_HEIGHT);
            System.out.println("ltp: " + ltp + ", rbp: " + rbp + ", zoom: " + zoom);
            Sign zoomedSign = charSign.transform(PointF.NullPoint, zoom, true);
            PointF ltp2 = PointUtils.getLeftTopPoint(zoomedSign.getShapeList());
            PointF rbp2 = PointUtils.getRightBottomPoint(zoomedSign.getShapeList());
            System.out.println("ltp2: " + ltp2 + ", rbp2: " + rbp2);
            // The offset is taken from the left edges in x and the bottom edges in y of the zoomed
            // box and the drawn box; the character sign is scaled first, so the zoom does not
            // change this offset.
            adjustedCharSign = zoomedSign.transform(new PointF(ltp2.x - ltp.x, rbp2.y - rbp.y), 1, false);
        }
        return adjustedCharSign;
    }

    @Override
    public List<Endpoint> getEndpointsToAdjust() {
        if (endpointsToAdjust == null) {
            // Endpoint targets are read from the adjusted sign, so it must exist before the loop.
            if (adjustedCharSign == null) adjustCharSign();
            endpointsToAdjust = new ArrayList<Endpoint>(getShapeList().size() * 2);
            for (int i = 0; i < getShapeList().size(); i++) {
                ComparableShape shape = getShapeList().get(i);// drawn
                // Drawn shapes without a match add no endpoint.
                ShapeCompare match = compareResult.findMatch(shape);
                if (match != null) {
                    for (int j = 0; j < 2; j++) {// drawn shape endpoint
                        boolean found = false;
                        // Chooses which end of the character shape corresponds: in a reversed
                        // match the drawn start (j = 0) gives start = false, so its target is the
                        // adjusted character's end.
                        boolean start = j == 0 && match.isSameDirection() || j == 1 && !match.isSameDirection();
                        PointF pointToCheck = j == 0 ? shape.getStart() : shape.getEnd();
                        // A point that equals an existing endpoint is merged into it, so a joint
                        // shared by two strokes is moved once, towards the target of the shape
                        // that created it, and its distance is counted once.
                        for (Endpoint e : endpointsToAdjust) {
                            if (PointUtils.floatsEqual(e.point, pointToCheck)) {
                                e.intersectedShapes.add(new ShapeEndPoint(shape, j == 0));
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // The index in charSign is reused in the adjusted sign, which relies
                            // on the transforms keeping shape count and order; a shape not found
                            // there is skipped.
                            int idx = charSign.getShapeIndex(match.getCharShape());
                            if (idx != -1) {
                                ComparableShape adjustedShape = adjustedCharSign.getShapeList().get(idx);
                                PointF accordingPoint;
                                if (start) {
                                    accordingPoint = adjustedShape.getStart();
                                } else {
                                    accordingPoint = adjustedShape.getEnd();
                                }
                                endpointsToAdjust.add(new Endpoint(pointToCheck, accordingPoint, shape, adjustedShape, j == 0));
                            }
                        }
                        // For an arc only the drawn start (j = 0) is paired.
                        if (shape instanceof Arc) {
                            // only check one endpoint for arc
                            break;
                        }
                    }
                }
            }
        }
        return endpointsToAdjust;
    }

    @Override
    public float getTotalEndpointDiff() {
        // Sums once and caches the total; for endpoint distances 3 and 4 it is 7.
        if (totalEndpointDiff < 0) {
            totalEndpointDiff = 0;
            List<Endpoint> endpointsToAdjust = getEndpointsToAdjust();
            for (int i = 0; i < endpointsToAdjust.size(); i++) {
                totalEndpointDiff += endpointsToAdjust.get(i).diffDistance;
            }
        }
        return totalEndpointDiff;
    }

    @Override
    public float getSimilarityNote() {
        // Both notes lie in [0,1], so their mean does too.
        return (getAvgDiffSimilarityNote() + getCompareSimilarityNote()) / 2;
    }

    public float getCompareSimilarityNote() {
        float overallValue = compareResult.getOverallValue();
        return getSimilarityNote(overallValue, NOTE_BORDERS);
    }

    public float getAvgDiffSimilarityNote() {
        // With no endpoints the average is 0, which lies below the first border; the note formula
        // then gives 1 - (-1) / 3, which is clamped to 1, the best note.
        int endpointsToAdjust = getEndpointsToAdjust().size();
        return getSimilarityNote(endpointsToAdjust == 0 ? 0 : getTotalEndpointDiff() / endpointsToAdjust, AVG_DIFF_NOTE_BORDERS);
    }

    /**
     * With fewer than two borders the loop never runs and the note is 0.
     */
    private float getSimilarityNote(float value, float[] borders) {
        float note;// note in range [0,1]. Higher is better
        for (int i = 1; i < borders.length; i++) {
            if (value < borders[i]) {
                // Each band covers an equal share of the note: a value of 75 against NOTE_BORDERS
                // gives 1 - (0 + (75 - 0) / (150 - 0)) / 3 = 0.83; values at or above the last
                // border fall through and return 0.
                note = 1 - ((i - 1) + (value - borders[i - 1]) / (borders[i] - borders[i - 1])) / (borders.length - 1);
                if (note > 1) note = 1;// happens for values below the first border
                return note;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        String result = "Completed Sign [id=" + getId() + ", shapeList=";
        for (int i = 0; i < getShapeList().size(); i++) {
            ComparableShape shape = getShapeList().get(i);
            result += " [" + shape.toStringShort() + " (" + shapeTypes.get(shape).type + ")], ";
        }
        result += "]";
        return result;
    }

    /**
     * Endpoints are animated in list order, one after another: diff is the summed distance of the
     * endpoints before the current one. With distances 3 and 4 and a value of 5, the first
     * endpoint is snapped to its target (5 ≥ 3). The second has moved 2 of its 4 units, so
     * animatedProgress is 1 - 2/4 = 0.5.
     */
    @Override
    public void animateToAdjust(float animatedValue, Sign correctedSign) {
        float diff = 0;
        float animatedProgress = 0;// goes from 1 to 0
        for (int i = 0; i < getEndpointsToAdjust().size(); i++) {
            Endpoint e = endpointsToAdjust.get(i);
            PointF newEnd = null;
            // The point is inside this endpoint's stretch, so it is placed on the line to the
            // target at length animatedValue - diff.
            if (!e.animatedToEnd && animatedValue > diff && animatedValue < e.diffDistance + diff) {
                Line line = new Line(e.point, e.adjustedCharEndpoint);
                line = ShapeUtils.cutOrExtendLine(line, animatedValue - diff);
                LOG.d("Animate endpoint (" + animatedValue + "/" + e.diffDistance + "/" + diff + ") " + line.toStringShort() + " to " + e.adjustedCharEndpoint + ", " + i);
                newEnd = line.getEnd();
                animatedProgress = 1 - (animatedValue - diff) / e.diffDistance;
            } else if (!PointUtils.nullEqual(animatedValue) && animatedValue >= e.diffDistance + diff) {
                // Once snapped, an endpoint only adds its distance on later calls; nothing here
                // resets animatedToEnd, so each endpoint snaps once.
                if (e.animatedToEnd) {
                    diff += e.diffDistance;
                    continue;
                } else {
                    newEnd = e.adjustedCharEndpoint;
                    e.animatedToEnd = true;
                    LOG.d("Setting end to adjusted (" + animatedValue + ") " + newEnd.toShortString());
                    animatedProgress = 0;
                }
            }
            if (newEnd != null) {
                // find the corresponding corrected shape and adjust the endpoint
                for (ShapeEndPoint s : e.intersectedShapes) {
                    for (int k = 0; k < correctedSign.getShapeList().size(); k++) {
                        ComparableShape correctedShape = correctedSign.getShapeList().get(k);
                        if (correctedShape.getSource() != null) {
                            for (ComparableShape src : correctedShape.getSource()) {
                                if (src.equals(s.shape)) {
                                    ComparableShape newCorrection = ShapeUtils.adjustToNewEndpoint(correctedShape, s.start, newEnd);
                                    LOG.d("Adjusting " + correctedShape.toStringShort() + " to new end " + newEnd.toShortString() + ", start: " + s.start + ", result: " + newCorrection.toStringShort());
                                    // Shifts the adjusted character shape by the offset between
                                    // its start and the matching end of the new correction, then
                                    // morphs the correction towards that shifted shape by
                                    // animatedProgress, which is 0 once the endpoint has snapped.
                                    ComparableShape movedAdjustedCharShape = (ComparableShape) e.adjustedCharShape.transform(s.start == false ? e.adjustedCharShape.getStart().minus(newCorrection.getEnd()) : e.adjustedCharShape.getStart().minus(newCorrection.getStart()), 1, true);
                                    LOG.d("Moving adjusted char shape from " + e.adjustedCharShape.toStringShort() + " to " + movedAdjustedCharShape);
                                    newCorrection = ShapeUtils.transformTo(newCorrection, movedAdjustedCharShape, animatedProgress);
                                    LOG.d("Transforming correction shape to the target " + movedAdjustedCharShape.toStringShort() + ": " + newCorrection.toString() + ", animatedProgress: " + animatedProgress);
                                    // The new shape keeps the old source list, so later calls can
                                    // still find it by its drawn shape.
                                    newCorrection.setSource(correctedShape.getSource());
                                    // replace at the same index to keep the order in the list
                                    correctedSign.getShapeList().remove(k);
                                    correctedSign.getShapeList().add(k, newCorrection);
                                }
                            }
                        }
                    }
                }
            }
            // Stops after the first endpoint whose stretch begins beyond animatedValue, so
            // endpoints further on are not visited.
            if (animatedValue < diff) break;
            diff += e.diffDistance;
        }
    }

    public ShapeCompare getCurrentMatch() {
        return currentMatch;
    }

    public void setCurrentMatch(ShapeCompare currentMatch) {
        this.currentMatch = currentMatch;
    }

    public float getBeforeCompareValue() {
        return beforeCompareValue;
    }

    public void setBeforeCompareValue(float beforeCompareValue) {
        this.beforeCompareValue = beforeCompareValue;
    }

    public float getAfterCompareValue() {
        return afterCompareValue;
    }

    public void setAfterCompareValue(float afterCompareValue) {
        this.afterCompareValue = afterCompareValue;
    }

    public int getBestDrawingIdx() {
        return bestDrawingIdx;
    }

    public void setBestDrawingIdx(int bestDrawingIdx) {
        this.bestDrawingIdx = bestDrawingIdx;
    }

    @Override
    public void removeAllShapes() {
        // Clears the completion map with the list; the cached adjusted sign, endpoints and total
        // are left as they were.
        super.removeAllShapes();
        shapeTypes.clear();
    }

    @Override
    public ComparableShape removeShape(int idx) {
        // Drops the map entry of the shape that was actually removed.
        ComparableShape removedShape = super.removeShape(idx);
        shapeTypes.remove(removedShape);
        return removedShape;
    }

    @Override
    public void removeShapes(final List<ComparableShape> shapes) {
        // Clears the map entry of every passed shape, whether or not the list held it.
        super.removeShapes(shapes);
        for (ComparableShape cs : shapes) {
            shapeTypes.remove(cs);
        }
    }

    ////////////////////////////////////////////////////////////

    public static enum CompletionType {
        /**
         * DRAWN is what a plain add records; DRAWN and CURRENT count as drawn when intersections
         * are gathered, and the two suggestion types are logged on add.
         */
        DRAWN, CURRENT, SUGGESTION, CURRENT_SUGGESTION
    }

    /**
     * Built by addShape with the completion shape first and the shape to complete second, an order
     * that differs from addShape's own parameter order.
     */
    public class Completion {
        public ComparableShape completed;
        public ComparableShape shape2complete;
        public CompletionType type;

        public Completion(ComparableShape completed, ComparableShape shape2complete, CompletionType type) {
            this.completed = completed;
            this.shape2complete = shape2complete;
            this.type = type;
        }

        @Override
        public String toString() {
            return "Completion{" +
                    "completed=" + (completed != null ? completed.toStringShort() : completed) +
                    ", type=" + type +
                    ", shape2complete=" + (shape2complete != null ? shape2complete.toStringShort() : shape2complete) +
                    '}';
        }
    }

    /**
     * An endpoint (start or end) of an intersected shape.
     */
    public class ShapeEndPoint {
        public ComparableShape shape;
        /**
         * True for the drawn shape's start (j = 0 when the endpoints are built), false for its
         * end.
         */
        public boolean start;// start - end

        public ShapeEndPoint(ComparableShape shape, boolean start) {
            this.shape = shape;
            this.start = start;
        }

        @Override
        public String toString() {
            return "ShapeEndPoint{" +
                    "shape=" + shape.toStringShort() +
                    ", start=" + start +
                    '}';
        }
    }

    /**
     * A drawn shape endpoint together with the adjusted char endpoint it moves to; it may be shared by several shapes.
     */
    public class Endpoint {
        /**
         * The drawn coordinate, used to merge shared endpoints; it stays unchanged while
         * animating.
         */
        public PointF point;
        public PointF adjustedCharEndpoint;
        public ComparableShape adjustedCharShape;
        public List<ShapeEndPoint> intersectedShapes;
        /**
         * Distance from point to the target, fixed at construction; animateToAdjust uses it as
         * this endpoint's share of the animated value.
         */
        public float diffDistance;
        /**
         * Set once the endpoint has been snapped to its target.
         */
        public boolean animatedToEnd = false;

        public Endpoint(PointF point, PointF adjustedCharEndpoint, ComparableShape intersectedShape, ComparableShape adjustedCharShape, boolean start) {
            this.adjustedCharEndpoint = adjustedCharEndpoint;
            this.point = point;
            intersectedShapes = new ArrayList<ShapeEndPoint>(1);
            intersectedShapes.add(new ShapeEndPoint(intersectedShape, start));
            this.adjustedCharShape = adjustedCharShape;
            diffDistance = PointUtils.calculateDistance(point, adjustedCharEndpoint);
        }

        @Override
        public String toString() {
            return "Endpoint{" +
                    "adjustedCharEndpoint=" + adjustedCharEndpoint +
                    ", point=" + point +
                    ", intersectedShapes=" + intersectedShapes +
                    ", diffDistance=" + diffDistance +
                    ", animatedToEnd=" + animatedToEnd +
                    '}';
        }
    }
}
