package eu.fenteno.mw.analyze.util;

import eu.fenteno.mw.analyze.ShapeAnalyzer;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.util.L;

/**
 * Standard algorithm for comparing two shapes.
 */
public class StandardShapeComparator implements ShapeComparator {

    /**
     * The length term is only added when the scaling coefficient is positive. It stays -1 until
     * set, and single-shape drawings set it to -1 too.
     */
    private static final L LOG = L.getLog("StandardShapeComparator");

    private float scalingCoefficient = -1;
    private ShapeAnalyzer shapeAnalyzer;

    public StandardShapeComparator(ShapeAnalyzer shapeAnalyzer) {
        this.shapeAnalyzer = shapeAnalyzer;
    }

    /**
     * Compares shapes in both directions - those that that we think are first, and ones that we think are second.
     */
    @Override
    public CompareResult compareShapesBothDirections(ComparableShape l1, ComparableShape l2) {
        CompareResult result;
        // Lines are compared both as drawn and reversed, so stroke direction does not matter.
        if (l1 instanceof Multiline && l2 instanceof Multiline) {
            // first way
            float firstWay = compareLines((Multiline) l1, (Multiline) l2);
            // second way
            float secondWay = compareLines(((Multiline) l1).revert(), (Multiline) l2);

            result = new CompareResult(Math.min(firstWay, secondWay));
        } else if (l1 instanceof Arc && l2 instanceof Arc) {
            result = new CompareResult(compareArcs((Arc) l1, (Arc) l2));
        } else {
            // Mixed shapes get a fixed difference of 50. The cast assumes one of the two is an
            // Arc, so any other pair of types throws ClassCastException.
            Arc ar = null;
            if (l1 instanceof Arc) {
                ar = (Arc) l1;
            } else {
                ar = (Arc) l2;
            }
            result = new CompareResult(50);
        }

        if (scalingCoefficient > 0) {
            float lengthCompare = compareLength(l1, l2);
            result.setLengthCompareResult(lengthCompare);
            if (LOG.isDbg()) {
                LOG.d("Adding " + lengthCompare + " to compare result, total: " + result);
            }
        }

        return result;
    }

    private float compareLength(ComparableShape l1, ComparableShape l2) {
        float l1len = l1.getLength();
        // The difference is relative to the scaled first length: coefficient 2, lengths 10 and 15
        // give |20 - 15| / 10 = 0.5, which is returned as 5. A zero l1 length gives an infinite or
        // NaN result.
        float diff = Math.abs((scalingCoefficient * l1len - l2.getLength()) / l1len);
        if (LOG.isDbg()) {
            LOG.d("Diff rel. length: " + diff + ", " + l1.toStringShort() + ", " + l2.toStringShort() + ", scaling coefficient: " + scalingCoefficient);
        }
        return 10 * diff;
    }

    protected float compareArcs(Arc _a1, Arc _a2) {
        Arc a1 = _a1.normalizeSweepAngle();
        Arc a2 = _a2.normalizeSweepAngle();

        float compare;
        // Arcs of 315 degrees or more are treated as circles, where the start angle means nothing.
        if (a2.sweepAngle < 315 && a1.sweepAngle < 315) {


            // look only for segment
            float s1 = a1.startAngle;
            // Negative start angles are moved into 0..360 so both starts can be compared on the
            // same range.
            if (s1 < 0) {
                s1 += 360;
            }

            float s2 = a2.startAngle;
            if (s2 < 0) {
                s2 += 360;
            }

            // Start-angle differences weigh more (/5) than sweep differences (/8). For sweeps 90
            // and 130 with starts 10 and 30, that gives 5 + 4 = 9. The start difference is taken
            // the short way round, so starts 355 and 5 are 10 apart.
            compare = Math.abs((a1.sweepAngle - a2.sweepAngle)%360) / 8;
            float startDiff = Math.abs((s1 - s2)%360);
            compare += Math.min(startDiff, 360 - startDiff) / 5;

        } else {
            // some of arcs are circles, so compare only the sweep angles

            compare = Math.abs((a1.sweepAngle - a2.sweepAngle)%360) / 5;
        }
        return compare;
    }


    protected float compareLines(Multiline l1, Multiline l2) {
        return shapeAnalyzer.compareLines(l1, l2);
    }

    public void setScalingCoefficient(float scalingCoefficient) {
        this.scalingCoefficient = scalingCoefficient;
    }

}
