/*
 * Scores how well one sign's shapes matched the shapes of a drawing, and keeps the figures used to
 * rank candidate signs. The constructor takes the match list plus counts worked out by the caller.
 * From that list it then derives the unmatched length ratios for both sides and the mean arc
 * deviation. getOverallValue folds all figures into one weighted float using factors read from
 * Conf on every call, and compareTo orders results by that value. The other methods report the
 * figures, list unmatched sign shapes and look up matches by drawing shape.
 */
package eu.fenteno.mw.analyze;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.Sign;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Results from comparing details of a sign
 */
public class CompareDetailsResult implements Comparable<CompareDetailsResult> {

    /**
     * Formats to at most one decimal with a dot separator whatever the default locale, e.g. 1.46
     * becomes 1.5 and 2.0 becomes 2.
     */
    private static final DecimalFormat shortDecimal = new DecimalFormat(
            "#.#", new DecimalFormatSymbols(Locale.US));
    /**
     * Both thresholds are read from Conf once per instance; a key absent from the configuration
     * makes Float.parseFloat throw while the object is being constructed.
     */
    private final float MIN_TAIL_LENGTH_TO_IGNORE = Conf.getF("MIN_TAIL_LENGTH_TO_IGNORE");
    private final float LEFT_MATCH_VALUE = Conf.getF("OV_LEFT_MATCH_VALUE");

    private float intersectResult;
    private float compareResult;
    private int missingMatches;
    private float missingMatchesRelLength = 0;
    private int leftLines;
    private float leftLinesRelLength = 0;

    private float overallValueAddon = 0;
    /**
     * -1 marks the combined length compare as not yet computed; getCombinedLengthCompare fills it
     * on its first call.
     */
    private float combinedLengthCompare = -1;
    private Sign comparedSign;
    /**
     * Held by reference as passed in; calculateLength, getMissingMatchesList, findMatch and the
     * cached combined length all read this list.
     */
    private List<ShapeCompare> matches;

    private Sign drawing;
    private float deviation;
    private float diffToBestCompare;

    public CompareDetailsResult(Sign comparedSign, Sign drawing, List<ShapeCompare> matches,
                                float intersectResult, float compareResult, int missingMatches, int leftLines) {
        this.comparedSign = comparedSign;
        this.drawing = drawing;
        this.matches = matches;
        this.leftLines = leftLines;
        this.intersectResult = intersectResult;
        this.compareResult = compareResult;
        this.missingMatches = missingMatches;

        // Must follow the assignment of matches, because calculateLength reads that field to
        // decide which shapes count as unmatched.
        leftLinesRelLength = calculateLength(drawing);
        missingMatchesRelLength = calculateLength(comparedSign);
        deviation = calculateDeviation(matches);
    }

    /**
     * Averages Arc.getDeviation over matches whose drawing shape is an Arc; other shape types add
     * nothing, and with no arc matched the result stays 0 instead of dividing by zero. E.g. arc
     * deviations 0.2 and 0.4 plus one line match give 0.3.
     */
    private float calculateDeviation(List<ShapeCompare> matches) {
        int total = 0;
        float result = 0;
        for (ShapeCompare compare : matches) {
            if (compare.getDrawingShape() instanceof Arc) {
                result += ((Arc) compare.getDrawingShape()).getDeviation();
                total++;
            }
        }
        if (total > 0) {
            result = result / total;
        }
        return result;
    }

    /**
     * Returns the share of the sign's total length taken by shapes that appear on neither side of
     * any match. Every shape adds its full length to the denominator, even a short tail skipped
     * from the numerator. E.g. lengths 10 (matched), 6 (unmatched) and an unmatched flagged tail
     * of 8 above the threshold give (6 + 4) / 24 ≈ 0.42. A sign with zero total length yields 0/0,
     * which is NaN in float arithmetic.
     */
    private float calculateLength(Sign sign) {
        float totalLength = 0;
        float result = 0;
        for_s:
        for (ComparableShape s : sign.getShapeList()) {
            float sLen = s.getLength();
            totalLength += sLen;

            // flagged tails count half, short ones are ignored
            if (s instanceof Multiline && ((Multiline) s).isFlag(Multiline.FLAG_ARC_TAIL)) {
                if (s.getLength() < MIN_TAIL_LENGTH_TO_IGNORE) {
                    continue;
                }
                sLen = sLen / 2;
            }

            // A shape counts as matched if it equals either the sign-side or the drawing-side
            // shape of a match, so the same method serves both the drawing and the compared sign.
            for (ShapeCompare cmp : matches) {
                if (cmp.getCharShape().equals(s) || cmp.getDrawingShape().equals(s)) {
                    continue for_s;
                }
            }
            result += sLen;
        }
        return result / totalLength;
    }

    @Override
    public int compareTo(CompareDetailsResult another) {
        // Scales by 100 and truncates toward zero, so overall values closer than 0.01 compare as
        // equal, e.g. 1.234 against 1.226 gives 0.
        return (int) (100 * (this.getOverallValue() - another.getOverallValue()));
    }

    @Override
    public String toString() {
        // Slash-separated: compare result, intersect result, missing count with its length ratio,
        // left count with its ratio, mean deviation, overall value.
        return shortDecimal.format(compareResult) + "/"
                + shortDecimal.format(intersectResult) + "/"
                + missingMatches + "(" + shortDecimal.format(missingMatchesRelLength) + ")/" + leftLines + "("
                + shortDecimal.format(leftLinesRelLength) + ")/"
                + shortDecimal.format(deviation) + "/"
                + shortDecimal.format(getOverallValue());
    }

    /**
     * Same figures as toString prefixed with the compared sign's id, followed by one tab-indented,
     * CRLF-terminated line per match.
     */
    public String toVerboseString() {
        String s = "";
        s += comparedSign.getId() + "/" + shortDecimal.format(compareResult);
        s += "/" + shortDecimal.format(intersectResult) + "/" + missingMatches + "("
                + shortDecimal.format(missingMatchesRelLength) + ")/" + leftLines + "("
                + shortDecimal.format(leftLinesRelLength) + ")/"
                + shortDecimal.format(deviation)
                + "/" + shortDecimal.format(getOverallValue());
        s += "\r\nMatches:\r\n";
        for (ShapeCompare cp : matches) {
            s += "\t" + cp.toString() + "\r\n";
        }
        return s;
    }

    public float getOverallValue() {
        return getOverallValue(true);
    }

    /**
     * Weighted sum of four parts. Missing-match and left-line penalties are each a count turned
     * into a geometric series by getMissingValue and scaled by its unmatched length ratio. The
     * others are the intersect and compare results, the mean deviation and the external addon.
     * Passing false drops the missing-match term and lets the -10 bonus ignore missing matches.
     * Factors are read at each call, so Conf.setF changes apply on the next call.
     */
    public float getOverallValue(boolean withMissingMatches) {
        float result = 0;

        if (withMissingMatches) {
            result = Conf.getF("OV_MISSING_MATCHES_LEN") * missingMatchesRelLength *
                    getMissingValue(missingMatches, Conf.getF("OV_MISSING_MATCH_VALUE"),
                            Conf.getF("OV_MISSING_MATCHES_FACTOR"));
        }
        result += Conf.getF("OV_LEFT_MATCHES_LEN") * leftLinesRelLength *
                getMissingValue(leftLines, LEFT_MATCH_VALUE,
                        Conf.getF("OV_LEFT_MATCHES_FACTOR"));
        result = Conf.getF("OV_INTERSECT_FACTOR") * intersectResult + result
                + Conf.getF("OV_COMPARE_RESULT_FACTOR") * compareResult;
        // Subtracts a fixed 10 when every sign shape was matched (or missing matches are ignored)
        // and no drawing line is left over.
        if ((!withMissingMatches || missingMatches == 0) && leftLines ==  0) {
            result -= 10;
        }

        result += deviation * Conf.getF("OV_DEVIATION_FACTOR");
        return result + overallValueAddon;
    }

    public Sign getComparedSign() {
        return comparedSign;
    }

    public Sign getDrawing() {
        return drawing;
    }

    /**
     * Sums count terms of a geometric series starting at startValue, each term multiplied by
     * factor; a count of 0 or below gives 0. E.g. count 3, start 1, factor 0.5 gives 1 + 0.5 +
     * 0.25 = 1.75.
     */
    public float getMissingValue(int count, float startValue, float factor) {
        float missed = 0;
        float missingStep = startValue;
        for (int i = 0; i < count; i++) {
            missed += missingStep;
            missingStep *= factor;
        }
        return missed;
    }

    /**
     * Lists, in the sign's own order, the compared sign's shapes that no match uses as its
     * sign-side shape; unlike calculateLength, the drawing side is not checked here.
     */
    public List<ComparableShape> getMissingMatchesList() {
        List<ComparableShape> result = new ArrayList<ComparableShape>(missingMatches);
        for (ComparableShape shape : comparedSign.getShapeList()) {
            boolean found = false;
            for (ShapeCompare compare : matches) {
                if (compare.getCharShape().equals(shape)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.add(shape);
            }
        }
        return result;
    }

    public float getCompareResult() {
        return compareResult;
    }

    public List<ShapeCompare> getMatches() {
        return matches;
    }

    public int getMissingMatches() {
        return missingMatches;
    }

    public int getLeftLines() {
        return leftLines;
    }

    /**
     * Returns the first match in list order whose drawing shape equals the argument or lists it
     * among its getSource shapes; null when none fits.
     */
    public ShapeCompare findMatch(ComparableShape drawingShape) {
        ShapeCompare compare = null;
        for (Iterator<ShapeCompare> iterator = getMatches().iterator(); iterator.hasNext(); ) {
            compare = iterator.next();
            if (compare.getDrawingShape().equals(drawingShape)) {
                break;
            } else {
                // check the sources - i.e. when collapsing the line we created newpiece -
                // want to use this
                ComparableShape[] sources = compare.getDrawingShape().getSource();
                if (sources != null) {
                    for (ComparableShape s : sources) {
                        if (s.equals(drawingShape)) {
                            return compare;
                        }
                    }

                }
                // Cleared so that running off the end of the list returns null rather than the
                // last match examined.
                compare = null;
            }
        }
        return compare;
    }


    /**
     * Added unchanged at the end of getOverallValue, letting callers shift this result's score
     * from outside.
     */
    public void setOverallValueAddon(float overallValueAddon) {
        this.overallValueAddon = overallValueAddon;
    }

    public float getOverallValueAddon() {
        return overallValueAddon;
    }

    /**
     * Sums the length compare results of all matches on first call and caches the sum; later
     * changes to the match list do not refresh it.
     */
    public float getCombinedLengthCompare() {
        if (combinedLengthCompare < 0) {
            combinedLengthCompare = 0;
            for (ShapeCompare match : getMatches()) {
                combinedLengthCompare += match.getCompareResultObject().getLengthCompareResult();
            }
        }
        return combinedLengthCompare;
    }

    public float getLeftLinesRelLength() {
        return leftLinesRelLength;
    }
}
