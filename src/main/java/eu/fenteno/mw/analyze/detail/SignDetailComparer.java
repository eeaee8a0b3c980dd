/*
 * Compares a drawing against candidate signs through the shape analyzer, and either completes the
 * drawing toward its best match or picks which of several drawings fits best. Every comparison
 * starts in createContext. It builds a direction-aware, absolute-position context with a
 * length-scaling arc comparator and a ranking that favours low scores and many matches, and it
 * restarts the optional time checker. suggest passes the first result to SignDetailModel, then
 * compares again with the suggested shapes applied, and removes the suggestions if they fall
 * outside the accepted area or raise the score. The accepted area and the time checker are fields
 * read at call time, so set them before calling suggest.
 */
package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.analyze.CompareDetailsResult;
import eu.fenteno.mw.analyze.Conf;
import eu.fenteno.mw.analyze.ShapeAnalyzer;
import eu.fenteno.mw.analyze.ShapeCompare;
import eu.fenteno.mw.analyze.util.ArcPartShapeComparator;
import eu.fenteno.mw.analyze.util.CompareMaxTimeChecker;
import eu.fenteno.mw.analyze.util.CompareMaxTimeExceededException;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.L;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Class to read a drawn model over some 'default' models. Also, it can be used in case when you want to find out which of 'default' people see in currenly drawn model.
 */
public class SignDetailComparer {

    private static final L LOG = L.getLog(SignDetailComparer.class.getSimpleName());

    /**
     * Area built from the canvas bounds, used whenever no area has been set, both for the detail
     * model and for checking where suggestions land.
     */
    private static final AcceptedDrawingArea defaultAcceptDrawingArea = new AcceptedDrawingRect(ShapeAnalyzer.CANVAS_BOUNDS);

    /**
     * If we have lots of left shapes to match, don't hope for hint.
     */
    private static final float LEFT_TO_MATCHED_MAX_PERCENT = Conf.getF("LEFT_TO_MATCHED_MAX_PERCENT");

    /**
     * Multiplexor for match quote comparision when sorting matched shapes. The larger it is, the more chance is for bigger match amount, rather than for better comparision overall result.
     */
    private static final float MATCH_WEIGHT_COMPARER = Conf.getF("MATCH_WEIGHT_COMPARER");

    private ShapeAnalyzer shapeAnalyzer;

    /**
     * Null means defaultAcceptDrawingArea is used instead.
     */
    private AcceptedDrawingArea acceptedDrawingArea;

    /**
     * May be null; createContext then starts no timer, but the value is still handed to each
     * context and to the detail model.
     */
    private CompareMaxTimeChecker compareMaxTimeChecker;


    public SignDetailComparer(ShapeAnalyzer shapeAnalyzer) {
        this.shapeAnalyzer = shapeAnalyzer;
    }

    /**
     * Copies the list into an array and delegates, keeping the list order, so the first sign in
     * the list drives the scaling coefficient.
     */
    public CompletedSign suggest(Sign drawing, List<Sign> signsToCompare) throws CompareMaxTimeExceededException {
        return suggest(drawing, signsToCompare.toArray(new Sign[signsToCompare.size()]));
    }

    /**
     * This is mainly used when we want to give a user some kind of a hint. We match our current drawing with 'the closest' model
     * and complete it with suggested shapes, which are removed again if they make the match worse.
     */
    public CompletedSign suggest(Sign drawing, Sign... signsToCompare) throws CompareMaxTimeExceededException {
        // Stays null when there are no candidates, when the comparison yields no results, or when
        // the best result leaves too much of the drawing unmatched.
        CompletedSign completedSign;

        if (LOG.isDbg()) {
            LOG.d("compareDrawing3, signs to compare: " + (signsToCompare.length > 0 ? signsToCompare[0] : null) + " (total " + signsToCompare.length + "), drawing: " + drawing.toVerboseString());
        }

        // Besides meaning there is nothing to compare, this guard keeps createContext from reading
        // a first candidate that does not exist.
        if (signsToCompare.length == 0) {
            completedSign = null;
        } else {
            ShapeAnalyzer.DrawingContext drawingContext = createContext(drawing, signsToCompare);

            List<CompareDetailsResult> compareDetails = shapeAnalyzer.compareAllShapesDetailsInternal(drawing, drawingContext, signsToCompare);

            if (compareDetails.isEmpty()) {
                completedSign = null;
            } else {
                if (LOG.isDbg()) {
                    int i = 0;
                    for (CompareDetailsResult cdr : compareDetails) {
                        LOG.d("*** CompareDetails " + i + " " + cdr.getOverallValue(false) + ": ");
                        for (ShapeCompare cmp : cdr.getMatches()) {
                            LOG.d("***  " + cmp.toString());
                        }
                        i++;
                    }
                }

                // The first result is treated as the best; how the results are ranked comes from
                // the comparator installed in createContext.
                CompareDetailsResult bestCompare = compareDetails.get(0);

                if (!isItHopeForHint(bestCompare)) {
                    completedSign = null;
                } else {
                    ComparableShape currentDrawShape;
                    // The last shape is treated as the one currently being drawn; an empty drawing
                    // passes null to the detail model.
                    if (!drawing.getShapeList().isEmpty()) {
                        currentDrawShape = drawing.getShapeList().get(drawing.getShapeList().size() - 1);
                    } else {
                        currentDrawShape = null;
                    }

                    SignDetailModel detailModel = new SignDetailModel(bestCompare, currentDrawShape);
                    detailModel.setAcceptedDrawingArea(acceptedDrawingArea == null ? defaultAcceptDrawingArea : acceptedDrawingArea);
                    detailModel.setCompareMaxTimeChecker(compareMaxTimeChecker);
                    completedSign = detailModel.completeSign();

                    // Suggestions are only re-checked when the drawing has shapes, so an empty
                    // drawing keeps all of them. Only SUGGESTION and CURRENT_SUGGESTION shapes are
                    // removed, and other completion types stay.
                    if (drawing.getShapeList().size() != 0 && !suggestionsMakeItBetter(bestCompare, drawing, completedSign, drawingContext, signsToCompare)) {
                        LOG.d("Remove all suggestions");
                        completedSign.removeShapes(completedSign.getShapes(CompletedSign.CompletionType.CURRENT_SUGGESTION, CompletedSign.CompletionType.SUGGESTION));
                    }
                }
            }
        }

        return completedSign;
    }

    /**
     * @return index of sign in drawing parameter that was "guessed" to be the initial index
     */
    public int compareDrawings(List<Sign> drawing, Sign... signsToCompare) {
        // Each drawing is compared on its own, with a fresh context and a restarted timer.
        // signsToCompare must not be empty, because createContext reads its first sign. If no
        // drawing yields any result, idx stays 0.
        CompareDetailsResult bestResult = null;
        int idx = 0;
        for (int i = 0; i < drawing.size(); i++) {
            ShapeAnalyzer.DrawingContext drawingContext = createContext(drawing.get(i), signsToCompare);

            List<CompareDetailsResult> compareDetails = shapeAnalyzer.compareAllShapesDetailsInternal(drawing.get(i), drawingContext, signsToCompare);
            if (!compareDetails.isEmpty()) {
                LOG.d("Compare result: " + compareDetails.get(0).toString());
                // Only the overall value decides here, not the length score used in the context
                // ranking. A strictly smaller value wins, so ties keep the earlier drawing.
                if (bestResult == null || compareDetails.get(0).getOverallValue(false) < bestResult.getOverallValue(false)) {
                    bestResult = compareDetails.get(0);
                    idx = i;
                }
            }
        }
        LOG.d("compareDrawing(), the winnner with " + bestResult + " is " + drawing.get(idx));

        return idx;
    }

    private ShapeAnalyzer.DrawingContext createContext(final Sign drawing, Sign... signsToCompare) {
        ShapeAnalyzer.DrawingContext drawingContext = new ShapeAnalyzer.DrawingContext(drawing, true, true);
        drawingContext.setSameDirectionDetect(true);
        drawingContext.setCompareAbsolutePosition(true);
        // The scaling factor comes from the first candidate only and is shared by the comparisons
        // against every candidate.
        float scalingCoefficient = calculateScalingCoefficent(drawing, signsToCompare[0]);
        ArcPartShapeComparator shapeComparator = new ArcPartShapeComparator(shapeAnalyzer);
        shapeComparator.setScalingCoefficient(scalingCoefficient);
        drawingContext.setShapeComparator(shapeComparator);
        LOG.d("Using scaling coefficient " + scalingCoefficient);
        // A negative result ranks o1 first, which means a lower overall plus length score and more
        // matches. Example: totals 0.30 against 0.32 give overallDiff -2, and 4 matches against 3
        // add -MATCH_WEIGHT_COMPARER. The int cast truncates toward zero, so a sum between -1 and
        // 1 counts as equal; totals 0.300 and 0.305 with equal match counts give -0.5, which
        // becomes 0.
        drawingContext.setCompareDetailsComparator(new Comparator<CompareDetailsResult>() {
            @Override
            public int compare(CompareDetailsResult o1, CompareDetailsResult o2) {
                float overallDiff = 100 * (o1.getOverallValue(false) + o1.getCombinedLengthCompare() - o2.getOverallValue(false) - o2.getCombinedLengthCompare());
                float matchesDiff = MATCH_WEIGHT_COMPARER * (o2.getMatches().size() - o1.getMatches().size());
                return (int) (overallDiff + matchesDiff);
            }
        });
        drawingContext.setAddDummyMissingMatches(false);
        drawingContext.setMaxMatchCombinationsCount(10);
        drawingContext.setCompareMaxTimeChecker(compareMaxTimeChecker);
        // The time budget starts here, so each suggest call and each drawing in compareDrawings
        // gets a fresh budget. The second comparison in suggestionsMakeItBetter does not restart
        // it.
        if (compareMaxTimeChecker != null) {
            compareMaxTimeChecker.startTime();
        }
        return drawingContext;
    }

    /**
     * Returns -1 for a drawing with zero or one shape, which leaves the comparator's length
     * scoring off, because that scoring only runs for a positive coefficient. Otherwise it is the
     * ratio of the larger bound sides: sign 200x100 against drawing 50x40 gives 200 / 50 = 4.
     */
    private float calculateScalingCoefficent(Sign drawing, Sign sign) {
        float coefficient;
        if (drawing.getShapeList().size() <= 1) {
            // it might be just '.' or small short line. A tough one...
            coefficient = -1;
        } else {
            RectF signBounds = sign.getBounds();
            RectF bounds = drawing.getBounds();
            float signMax = Math.max(signBounds.getWidth(), signBounds.getHeight());
            float drawingMax = Math.max(bounds.getWidth(), bounds.getHeight());
            coefficient = signMax / drawingMax;
        }
        return coefficient;
    }

    /**
     * The check applies only when the best result has at least 3 left lines. It then weighs the
     * length of unmatched drawing shapes against the total length. Example: matched 300 and left
     * 100 give 100 / 400 = 0.25, which is rejected if the configured limit is below 0.25.
     */
    private boolean isItHopeForHint(CompareDetailsResult bestCompare) {
        boolean hopeful = true;
        if (bestCompare.getLeftLines() >= 3) {
            float matchedShapeLen = 0;
            float leftShapeLen = 0;
            for (ComparableShape cs : bestCompare.getDrawing().getShapeList()) {
                // Breaking out of the labelled block skips the left-length addition, so each shape
                // is added to exactly one sum, even if several matches point at it.
                eachShape:
                {
                    for (ShapeCompare compare : bestCompare.getMatches()) {
                        if (compare.getDrawingShape().equals(cs)) {
                            matchedShapeLen += cs.getLength();
                            break eachShape;
                        }
                    }
                    leftShapeLen += cs.getLength();
                }
            }

            float leftQuote = leftShapeLen / (matchedShapeLen + leftShapeLen);
            if (leftQuote > LEFT_TO_MATCHED_MAX_PERCENT) {
                LOG.d("Left to matched quote exceeded: " + leftQuote);
                hopeful = false;
            }
        }
        return hopeful;
    }

    /**
     * Returns false if any applied suggestion lies outside the accepted area, or if the
     * re-comparison scores higher. It returns true when there are no suggestions or the
     * re-comparison yields nothing. Before and after values are recorded on the completed sign
     * only when there are results.
     */
    private boolean suggestionsMakeItBetter(CompareDetailsResult bestCompare, Sign drawing, CompletedSign completed, ShapeAnalyzer.DrawingContext drawingContext, Sign... signsToCompare) {
        List<CompletedSign.Completion> suggestions = completed.getCompletions(CompletedSign.CompletionType.SUGGESTION, CompletedSign.CompletionType.CURRENT_SUGGESTION);
        if (!suggestions.isEmpty()) {
            // let's make sure that suggestions make it better
            AcceptedDrawingArea drawingArea = acceptedDrawingArea == null ? defaultAcceptDrawingArea : acceptedDrawingArea;
            // Works on a new list, so the removals and additions below leave the drawing's own
            // shape list untouched.
            Sign withSuggestions = new Sign(drawing.getId(), new ArrayList<ComparableShape>(drawing.getShapeList()));
            for (CompletedSign.Completion c : suggestions) {
                // Completions without a shape to complete are neither checked against the area nor
                // applied.
                if (c.shape2complete != null) {
                    if (!drawingArea.isAccepted(c.completed.getBounds())) {
                        LOG.d("Suggestion outside the drawing area: " + c.completed.toStringShort() + ", drawing area: " + drawingArea);
                        return false;
                    }
                    // Swaps the original shape for its completed version; the completed shape is
                    // appended at the end rather than put back at the original index.
                    int idx = withSuggestions.getShapeIndex(c.shape2complete);
                    withSuggestions.removeShape(idx);
                    withSuggestions.addShape(c.completed);
                }
            }

            // Copies the settings of the original context, including its time checker, without
            // restarting the timer.
            ShapeAnalyzer.DrawingContext newContext = new ShapeAnalyzer.DrawingContext(withSuggestions, drawingContext);
            List<CompareDetailsResult> newCompareDetails = shapeAnalyzer.compareAllShapesDetailsInternal(withSuggestions, newContext, signsToCompare);
            if (!newCompareDetails.isEmpty()) {
                // Uses the same overall plus length sum as the ranking comparator. An equal score
                // keeps the suggestions, because only a strictly higher new value rejects them.
                float oldOV = bestCompare.getOverallValue(false) + bestCompare.getCombinedLengthCompare();
                completed.setBeforeCompareValue(oldOV);
                float newOV = newCompareDetails.get(0).getOverallValue(false) + newCompareDetails.get(0).getCombinedLengthCompare();
                completed.setAfterCompareValue(newOV);
                LOG.d("new compare result: " + newOV + ", old one: " + oldOV + ", sign with suggestions: " + withSuggestions);
                if (newOV > oldOV) {
                    LOG.d("suggestions make it worse, skipping suggestions");
                    return false;
                }
            }
        }
        return true;
    }

    public void setAcceptedDrawingArea(AcceptedDrawingArea acceptedDrawingArea) {
        this.acceptedDrawingArea = acceptedDrawingArea;
    }

    public AcceptedDrawingArea getAcceptedDrawingArea() {
        return acceptedDrawingArea;
    }

    /**
     * Read by createContext and by suggest each time, and handed unchanged to every new context
     * and detail model.
     */
    public void setCompareMaxTimeChecker(CompareMaxTimeChecker compareMaxTimeChecker) {
        this.compareMaxTimeChecker = compareMaxTimeChecker;
    }
}
