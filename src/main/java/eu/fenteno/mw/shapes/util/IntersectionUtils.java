/*
 * Finds where lines, elliptical arcs and multi-segment shapes meet. The line-line and arc-line
 * solvers first compute raw points, then filter them with one IntersectionCondition per input.
 * findIntersections dispatches on the shape types and feeds segment pairs into those solvers. Its
 * pair of lists keeps index 0 for shapeA and index 1 for shapeB, and the arc helpers use arcIsMain
 * to keep that order. When the arc-to-shape search allows extensions but finds nothing, it falls
 * back to a touching-circle estimate built on the segment nearest the arc's center.
 */
package eu.fenteno.mw.shapes.util;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class IntersectionUtils {

    /**
     * The debug tracing below prints only when this logger's name is in the set that L enables.
     */
    private static final L LOG = L.getLog(IntersectionUtils.class.getSimpleName());

    private IntersectionUtils() {
    }

    public static class LineIntersectionComparator implements Comparator<LineIntersection> {

        @Override
        public int compare(LineIntersection lhs, LineIntersection rhs) {
            // top to bottom, left to right
            float dy = lhs.intersectionPoint.y - rhs.intersectionPoint.y;
            // Differences are scaled by 1000 and truncated to int, so a gap under 0.001 compares
            // as equal; e.g. dy = 0.25 gives 250 (lhs after rhs), while equal y with dx = -0.0004
            // gives 0.
            return PointUtils.floatsEqual(dy, 0) ?
                    (int) ((lhs.intersectionPoint.x - rhs.intersectionPoint.x) * 1000f) :
                    (int) (1000f * dy);
        }
    }

    /**
     * Finds the intersection point of the two lines
     *
     * @param l1   line 1
     * @param l2   line 2
     * @param withinSegments whether the intersection is within the segments
     * @return the intersection point or {@code null}
     */
    public static PointF findIntersection(Line l1, Line l2, IntersectionCondition withinSegments) {
        // Applies the same condition to both lines.
        return findIntersection(l1, l2, withinSegments, withinSegments);
    }

    public static List<PointF> findIntersection(Arc a, Line l1, IntersectionCondition withinSegments) {
        // Uses one condition for both the arc and the line; only Segments limits the arc to its
        // angular span, and any other value treats it as the whole ellipse.
        return findIntersection(a, l1, withinSegments, withinSegments);
    }

    /**
     * Finds the intersection point of the two lines
     *
     * @param l1   line 1
     * @param l2   line 2
     * @param withinSegments1 whether the intersection is within line 1
     * @param withinSegments2 whether the intersection is within line 2
     * @return the intersection point or {@code null}
     */
    public static PointF findIntersection(Line l1, Line l2, IntersectionCondition withinSegments1,
                                          IntersectionCondition withinSegments2) {
        // The solving below reads each triple as p[0]*x + y = p[2], with p[1] equal to zero
        // marking a vertical line p[0]*x = p[2].
        float[] p1 = PointUtils.getLineParams(l1);
        float[] p2 = PointUtils.getLineParams(l2);
        PointF result;
        // Equal slope terms, or two vertical lines, give no single crossing, so coincident lines
        // also return null.
        if ((PointUtils.floatsEqual(p1[0], p2[0]) && PointUtils.floatsEqual(p1[1], p2[1])) ||
                (PointUtils.floatsEqual(p1[1], 0) && PointUtils.floatsEqual(p2[1], 0))) {
            // parallel lines
            result = null;
        } else {
            float x0, y0;
            // A vertical first line fixes x directly, and y then comes from the second line's
            // equation.
            if (PointUtils.floatsEqual(p1[1], 0)) {
                x0 = p1[2]/p1[0];
                y0 = (p2[2] - p2[0] * x0);
            } else if (PointUtils.floatsEqual(p2[1], 0)) {
                x0 = p2[2]/p2[0];
                y0 = (p1[2] - p1[0] * x0);
            } else {
                // Subtracting the two equations removes y; e.g. x + y = 2 and -x + y = 0 give x0 =
                // 2 / 2 = 1 and y0 = 2 - 1 = 1.
                x0 = (p1[2] - p2[2])/(p1[0] - p2[0]);
                y0 = (p1[2] - p1[0] * x0);
            }

            result = new PointF(x0, y0);
            boolean check1, check2;
            // Each line is checked by its own condition; All falls to the default branch and
            // accepts any point of the infinite line.
            switch (withinSegments1) {
                case Segments:
                    check1 = PointUtils.isOnSegment(l1, result);
                    break;
                case Forwarding:
                    check1 = PointUtils.isOnForwardingSegment(l1, result);
                    break;
                default:
                    check1 = true;
            }
            switch (withinSegments2) {
                case Segments:
                    check2 = PointUtils.isOnSegment(l2, result);
                    break;
                case Forwarding:
                    check2 = PointUtils.isOnForwardingSegment(l2, result);
                    break;
                default:
                    check2 = true;
            }
            // A point that fails either check is discarded.
            if (!check1 || !check2) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Solves the ellipse-line quadratic in the segment's parameter t, then filters the roots:
     * withinSegments2 against the original segment, and withinSegments1 against the arc's angular
     * span when it is Segments.
     */
    public static List<PointF> findIntersection(Arc a, Line segment,
                                                IntersectionCondition withinSegments1,
                                                IntersectionCondition withinSegments2) {
        PointF aCenter = a.getBounds().getCenter();
        // The segment is shifted to coordinates centred on the arc's bounds, so the origin-centred
        // equation x²/a² + y²/b² = 1 applies, with a and b as the semi-axes.
        Line l = segment.transform(aCenter, 1f, true);
        float dx = l.end.x - l.start.x;
        float dy = l.end.y - l.start.y;
        float a2 = a.a * a.a, b2 = a.b * a.b;
        // Substituting start + t*(dx, dy) gives A*t² + B*t + C = 0; e.g. a = b = 1 and a segment
        // from (-2, 0) to (2, 0) give A = 16, B = -16, C = 3.
        float A = (dx * dx) / a2 + (dy * dy) / b2;
        float B = (2 * l.start.x * dx) / a2 + (2 * l.start.y * dy) / b2;
        float C = (l.start.x * l.start.x) / a2 + (l.start.y * l.start.y) / b2 - 1;
        float determinant = B * B - 4 * A * C;
        float[] ts;
        // A near-zero discriminant is treated as tangency, with -B / (2A) as the double root.
        if (PointUtils.nullEqual(determinant)) {
            // just 1 point
            ts = new float[1];
            ts[0] = -B / (2 * A);
        } else {
            if (determinant < 0) {
                ts = new float[0];
            } else {
                ts = new float[2];
                // In the example the discriminant 64 gives t = (16 ± 8) / 32, i.e. 0.75 and 0.25,
                // which are the points (1, 0) and (-1, 0).
                double sqrtD = Math.sqrt(determinant);
                ts[0] = (float) (-B + sqrtD) / (2 * A);
                ts[1] = (float) (-B - sqrtD) / (2 * A);
            }
        }

        if (LOG.isDbg()) System.out.println("findIntersection with arc, total " + ts.length + ", " + withinSegments1 + ", " + withinSegments2);
        // Shifting by the negated center undoes the earlier shift, so points come back in the
        // caller's coordinates.
        PointF backShift = new PointF(-aCenter.x, -aCenter.y);
        List<PointF> result = new ArrayList<PointF>();
        for (int i=0;i<ts.length;++i) {
            PointF intersection = new PointF(l.start.x + ts[i] * dx, l.start.y + ts[i] * dy).transform
                    (backShift, 1f, true);
            if (LOG.isDbg()) System.out.println("findIntersection check intersection " + intersection.toShortString());

            // All accepts every root; the checks use the original, unshifted segment because each
            // point has already been moved back.
            switch (withinSegments2) {
                case Segments:
                    if (!PointUtils.isOnSegment(segment, intersection)) {
                        continue;
                    }
                    break;
                case Forwarding:
                    if (!PointUtils.isOnForwardingSegment(segment, intersection)) {
                        if (LOG.isDbg())
                            System.out.println("findIntersection not on forwarding segment " + intersection.toShortString() +
                            ", " + segment);
                        continue;
                    }
            }

            // Only Segments limits the arc by angle; Forwarding and All keep every root on the
            // full ellipse.
            if (withinSegments1 == IntersectionCondition.Segments) {
                // check the angle
                float angle = ShapeUtils.getLineAngle(new Line(intersection, aCenter));
                if (LOG.isDbg()) System.out.println("findIntersection check the angle " + angle);
                float endAngle = (a.startAngle + a.sweepAngle)%360;
                // Without wrap-around the angle must lie in [start, end]; otherwise the span
                // crosses 0 and only angles strictly between end and start are rejected. E.g.
                // start 300 with sweep 120 gives end 60, so 10 is kept and 200 dropped; start 0
                // with sweep 360 gives end 0, which rejects nothing.
                if (a.startAngle < endAngle) {
                    if (angle < a.startAngle || angle > endAngle) {
                        continue;
                    }
                } else {
                    if (angle < a.startAngle && angle > endAngle) {
                        continue;
                    }
                }
            }
            if (LOG.isDbg()) System.out.println("findIntersection add intersection " + intersection.toShortString());
            result.add(intersection);
        }

        return result;
    }

    private static Line[] redirectToMeet(Line l1, Line l2) {
        float[] d = new float[] {PointUtils.calculateDistance(l1.start, l2.start),
                PointUtils.calculateDistance(l1.start, l2.end),
                PointUtils.calculateDistance(l1.end, l2.start),
                PointUtils.calculateDistance(l1.end, l2.end)};

        int minIdx = 0;
        float minD = -1;
        for (int i=0;i<d.length;++i) {
            if (d[i] < minD) {
                minD = d[i];
                minIdx = i;
            }
        }

        Line[] result = new Line[] {l1, l2};
        if (minIdx == 0 || minIdx == 1) {
            result[0] = l1.revert();
        }
        if (minIdx == 0 || minIdx == 2) {
            result[1] = l2.revert();
        }

        return result;
    }

    /**
     * Finds line intersections within the shape.
     * In addition to the intersecting lines, pseudo-intersections of lines at the start/end are calculated.
     * @param withinSegments if true, intersection may occur within the segments only; otherwise, an infinite extension
     *                       of the line is considered
     */
    public static List<LineIntersection>[] findIntersections(ComparableShape shapeA, ComparableShape shapeB, boolean withinSegments) {
        // Index 0 collects points measured on shapeA and index 1 those on shapeB; the raw List
        // array is needed because Java cannot create a generic array directly.
        List<LineIntersection>[] result = new List[] {new ArrayList<LineIntersection>(), new ArrayList<LineIntersection>()};
        // An arc paired with a multiline goes to the arc solver, with arcIsMain telling it which
        // slot is the arc's; any other mix, including an arc with some other shape, is compared
        // segment by segment through getAsLine.
        if (shapeA instanceof Arc && shapeB instanceof Multiline) {
            result = findIntersectionsArc((Multiline)shapeB, (Arc)shapeA, withinSegments, true);
        } else if (shapeB instanceof Arc && shapeA instanceof Multiline) {
            result = findIntersectionsArc((Multiline)shapeA, (Arc)shapeB, withinSegments, false);
        } else if (shapeB instanceof Arc && shapeA instanceof Arc) {
            result = findIntersections((Arc)shapeA, (Arc)shapeB, withinSegments);
        } else {
            Multiline shape1 = shapeA.getAsLine(), shape2 = shapeB.getAsLine();
            int shapes1Count = shape1.getShapesCount(), shapes2Count = shape2.getShapesCount();

            for (int i = 0; i < shapes1Count; ++i) {
                Line line1 = shape1.getShapes().get(i);

                for (int j = 0; j < shapes2Count; ++j) {
                    Line line2 = shape2.getShapes().get(j);

                    // the first segment of each shape is taken reversed
                    Line l1 = i == 0 ? line1.revert() : line1;
                    // Reversing points the first segment out of the shape's start, so a Forwarding
                    // test can extend it past that start, just as the last segment extends past
                    // the end.
                    Line l2 = j == 0 ? line2.revert() : line2;

                    // Single-segment shapes also count as first/last here; the branches below test
                    // the segment count separately.
                    boolean iFirstLast = i == 0 || i == shapes1Count - 1;
                    boolean jFirstLast = j == 0 || j == shapes2Count - 1;

                    PointF intersection, intersection2;
                    // When both shapes are at an end segment, each segment may be extended
                    // forward; the two calls differ only in operand order, which gives each shape
                    // its own copy of the point.
                    if (!withinSegments && shapes1Count != 1 && iFirstLast && shapes2Count != 1 && jFirstLast) {
                        intersection = findIntersection(l1, l2, IntersectionCondition.Forwarding);
                        intersection2 = findIntersection(l2, l1, IntersectionCondition.Forwarding);
                    } else if (withinSegments) {
                        intersection = findIntersection(line1, line2, IntersectionCondition.Segments);
                        intersection2 = intersection;
                    } else {
                        // Per line, a single-segment shape acts as an infinite line (All), an end
                        // segment may be extended (Forwarding), and an interior segment must
                        // contain the point (Segments); e.g. a 3-segment shape at i = 1 against a
                        // 1-segment shape uses Segments and All.
                        intersection = findIntersection(l1, l2, shapes1Count == 1 ? IntersectionCondition.All : iFirstLast ? IntersectionCondition.Forwarding : IntersectionCondition.Segments,
                                                                shapes2Count == 1 ? IntersectionCondition.All : jFirstLast ? IntersectionCondition.Forwarding : IntersectionCondition.Segments);
                        intersection2 = findIntersection(l2, l1, shapes2Count == 1 ? IntersectionCondition.All : jFirstLast ? IntersectionCondition.Forwarding : IntersectionCondition.Segments,
                                shapes1Count == 1 ? IntersectionCondition.All : iFirstLast ? IntersectionCondition.Forwarding : IntersectionCondition.Segments);
                    }

                    if (intersection == null && intersection2 == null) {
                        continue;
                    }

                    // check if we have already found such a point
                    for (LineIntersection p : result[0]) {
                        if (intersection != null && p.intersectionPoint.equalsFloat(intersection)) {
                            intersection = null;
                            break;
                        }
                    }
                    for (LineIntersection p : result[1]) {
                        if (intersection2 != null && p.intersectionPoint.equalsFloat(intersection2)) {
                            intersection2 = null;
                            break;
                        }
                    }

                    if (intersection != null) {
                        LineIntersection points = new LineIntersection();
                        points.intersectionPoint = intersection;
                        // Relatives are measured against the unreversed segment.
                        points.calculateRelatives(shapeA, line1);
                        result[0].add(points);
                        if (LOG.isDbg()) System.out.println("Found intersection: " + points + ", i: " + i + "(" + shapes1Count +
                                "), j: " + j + "(" + shapes2Count + ")");
                    }
                    if (intersection2 != null) {
                        LineIntersection points = new LineIntersection();
                        points.intersectionPoint = intersection2;
                        points.calculateRelatives(shapeB, line2);
                        result[1].add(points);
                        if (LOG.isDbg()) System.out.println("Found intersection: " + points + ", i: " + i + "(" + shapes1Count +
                                "), j: " + j + "(" + shapes2Count + ")");
                        // When both sides were found for this same pair, each records the other's
                        // relative distance to its highest end; the last entry of result[0] is the
                        // one just added.
                        if (intersection != null) {
                            LineIntersection firstIntersection = result[0].get(result[0].size() - 1);
                            firstIntersection.setRelativeDistanceToHighestEndIntersected(points.getRelativeDistanceToHighestEnd());
                            points.setRelativeDistanceToHighestEndIntersected(firstIntersection.getRelativeDistanceToHighestEnd());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Approximates where two arcs meet: it takes each arc's point at the angle toward the other
     * arc's center and accepts the two as a pair only if they are closer than 0.75. No equation is
     * solved, so at most one pair is returned.
     */
    public static List<LineIntersection>[] findIntersections(Arc arc1, Arc arc2, boolean withinSegments) {
        List<LineIntersection>[] result = new List[] {new ArrayList<LineIntersection>(),
                new ArrayList<LineIntersection>()};

        PointF c1 = arc1.getBounds().getCenter();
        PointF c2 = arc2.getBounds().getCenter();

        PointF shiftedC2 = c2.minus(c1);
        float angle1 = shiftedC2.getAngle();
        // getPointAtAngle receives withinSegments and may return null, which skips the pair.
        PointF int1 = arc1.getPointAtAngle(angle1, withinSegments);

        PointF shiftedC1 = c1.minus(c2);
        float angle2 = shiftedC1.getAngle();
        PointF int2 = arc2.getPointAtAngle(angle2, withinSegments);
        if (LOG.isDbg()) System.out.println("findIntersections arcs " + arc1.toStringShort() + ", " + arc2.toStringShort() + ": " +
                int1 + ", " + int2 + ", angle1: " + angle1 + ", angle2: " + angle2);

        if (int1 != null && int2 != null) {
            // check max distance
            float d = PointUtils.calculateDistance(int1, int2);
            // E.g. points 0.5 apart are recorded, while points 0.8 apart are only logged.
            if (d < 0.75) {
                LineIntersection li = new LineIntersection();
                li.intersectionPoint = int1;
                // A null line is passed because an arc has no segment to measure against.
                li.calculateRelatives(arc1, null);
                result[0].add(li);
                LineIntersection li1 = new LineIntersection();
                li1.intersectionPoint = int2;
                li1.calculateRelatives(arc2, null);
                result[1].add(li1);
            } else {
                if (LOG.isInfo()) System.out.println("max. distance exceeded: " + d);
            }
        }

        return result;
    }



    /**
     * Intersects each segment of shape1 with the arc and stores every point twice, once measured
     * on the arc and once on the shape; arcIsMain puts the arc's entry in slot 0, matching the
     * argument order of findIntersections.
     */
    public static List<LineIntersection>[] findIntersectionsArc(Multiline shape1, Arc arc, boolean withinSegments, boolean arcIsMain) {
        List<LineIntersection>[] result = new List[] {new ArrayList<LineIntersection>(), new ArrayList<LineIntersection>()};

        if (LOG.isDbg()) System.out.println("findIntersectionsArc: " + shape1.toStringShort() + " with arc " + arc.toStringShort());
        int shapes1Count = shape1.getShapesCount();
        for (int i = 0; i < shapes1Count; ++i) {
            Line line1 = shape1.getShapes().get(i);
            // The first segment is reversed, as in the shape-shape search, so its Forwarding
            // extension reaches beyond the shape's start.
            Line l1 = i == 0 ? line1.revert() : line1;

            boolean iFirstLast = i == 0 || i == shapes1Count - 1;

            List<PointF> intersections;
            // End segments of a multi-segment shape use Forwarding for both arguments, which
            // leaves the arc unrestricted because only Segments applies the angle check.
            if (!withinSegments && shapes1Count != 1 && iFirstLast) {
                intersections = findIntersection(arc, l1, IntersectionCondition.Forwarding);
            } else if (withinSegments) {
                // Strict mode limits both the segment and the arc's angular span.
                intersections = findIntersection(arc, line1, IntersectionCondition.Segments);
            } else {
                // Otherwise the arc is a full ellipse, and the segment is an infinite line for a
                // one-segment shape or must contain the point when it is interior.
                intersections = findIntersection(arc, l1, IntersectionCondition.All,
                        shapes1Count == 1 ? IntersectionCondition.All : iFirstLast ? IntersectionCondition.Forwarding
                                : IntersectionCondition.Segments);
            }

            if (intersections != null && !intersections.isEmpty()) {
                nextIntersection:
                for (PointF intersection : intersections) {
                    // check if we have already found such a point
                    for (LineIntersection p : result[0]) {
                        // Both slots always receive the same point, so checking result[0] alone
                        // detects a repeat in either slot.
                        if (p.intersectionPoint.equalsFloat(intersection)) {
                            continue nextIntersection;
                        }
                    }

                    LineIntersection points = new LineIntersection();
                    points.intersectionPoint = intersection;
                    // Both entries are measured against the unreversed segment.
                    points.calculateRelatives(arc, line1);
                    if (arcIsMain) {
                        result[0].add(points);
                    } else {
                        result[1].add(points);
                    }
                    if (LOG.isDbg()) System.out.println("Found intersection: " + points + ", i: " + i + "(" +
                            shapes1Count + ")");

                    points = new LineIntersection();
                    points.intersectionPoint = intersection;
                    points.calculateRelatives(shape1, line1);
                    if (arcIsMain) {
                        result[1].add(points);
                    } else {
                        result[0].add(points);
                    }
                    if (LOG.isDbg()) System.out.println("Found intersection: " + points + ", i: " + i + "(" +
                            shapes1Count + ")");
                }
            }
        }
        if (LOG.isDbg()) System.out.println("findIntersectionsArc results: " + result[0].size() + ", " + result[1].size());
        // An empty result with extensions allowed triggers the touching-circle estimate; in strict
        // mode, finding no points is a valid answer.
        if (!withinSegments && result[0].isEmpty() && result[1].isEmpty()) {
            // try another method
            result = findIntersectionsArc2(shape1, arc, withinSegments, arcIsMain);
        }
        return result;
    }

    /**
     * Estimates a meeting point for a shape that misses the arc. It finds the shape segment
     * closest to the arc's center and takes the point where a circle of that radius meets the
     * segment's line. It then pairs that point with the arc's point in the same direction if the
     * two are close enough.
     */
    public static List<LineIntersection>[] findIntersectionsArc2(Multiline shape1, Arc arc, boolean withinSegments, boolean arcIsMain) {
        List<LineIntersection>[] result = new List[] {new ArrayList<LineIntersection>(),
                new ArrayList<LineIntersection>()};

        if (LOG.isDbg()) System.out.println("findIntersectionsArc2(): shape: " + shape1.toStringShort() + ", arc: " + arc.toStringShort() +
                ", withinSegments: " + withinSegments);

        // An empty shape returns two empty lists.
        if (shape1.getShapesCount() == 0) {
            return result;
        }

        // find the line nearest to the arc center and intersect it with a circle around that center touching this line
        Line line = null;
        PointF arcCenter = arc.getBounds().getCenter();
        // Starting at Float.MAX_VALUE makes the first measured segment the initial candidate.
        float shortestD = Float.MAX_VALUE;
        for (int i=0;i<shape1.getShapesCount();++i) {
            Line l = shape1.getShape(i);
            float d;
            if (i==0 || i == shape1.getShapesCount()-1) {
                // End segments are measured as rays, the first one with the flag set, so open ends
                // count as extending outward; interior segments are measured as bounded segments.
                d = PointUtils.calculateDistanceToRay(l, arcCenter, i==0);
            } else {
                d = PointUtils.calculateDistanceToLineSegment(l, arcCenter);
            }
            if (d < shortestD) {
                shortestD = d;
                line = l;
            }
        }
        // A radius equal to the shortest distance makes the circle touch the line, usually at one
        // tangent point; e.g. center (0, 0) and the segment from (-5, 2) to (5, 2) give radius 2
        // and the point (0, 2).
        Arc circle = new Arc(0, 360, new RectF(arcCenter.x - shortestD, arcCenter.y - shortestD,
                arcCenter.x + shortestD, arcCenter.y + shortestD));
        // withinSegments selects Segments or All for both the circle and the line.
        List<PointF> intersections = findIntersection(circle, line, withinSegments ? IntersectionCondition.Segments :
                IntersectionCondition.All);

        if (LOG.isDbg()) {
            System.out.println("findIntersectionsArc2: shortestD: " + shortestD + ", circle: " + circle.toStringShort() +
                    ", intersections found: " + intersections.size() + ", line: " + line.toStringShort());
            for (PointF p : intersections) {
                System.out.println("Intersection: " + p.toShortString() + ", " + p.getAngle());
            }
        }

        if (intersections != null && !intersections.isEmpty()) {
            nextIntersection:
            for (PointF intersection : intersections) {
                // check if we have already found such a point; the line side holds the touching points
                for (LineIntersection p : result[arcIsMain ? 1 : 0]) {
                    if (p.intersectionPoint.equalsFloat(intersection)) {
                        continue nextIntersection;
                    }
                }

                // also check the max distance
                LineIntersection points = new LineIntersection();

                // The arc point is taken in the direction from the arc center to the touching
                // point, with false passed as in the arc-pair search.
                PointF arcPoint = arc.getPointAtAngle(intersection.minus(arcCenter).getAngle(), false);
                float d = PointUtils.calculateDistance(arcPoint, intersection);
                // Points farther from the arc than its mean semi-axis are dropped; e.g. a = b =
                // 1.5 allows a distance of up to 1.5.
                if (d > (arc.a + arc.b)/2) {
                    if (LOG.isDbg())
                        System.out.println("Max distance exceeded: " + d + ", arcPoint: " + arcPoint + ", intersection: " +
                        intersection);
                    continue;
                }

                // The arc slot stores the arc point, while the shape slot below stores the
                // touching point itself.
                points.intersectionPoint = arcPoint;
                points.calculateRelatives(arc, line);
                if (arcIsMain) {
                    result[0].add(points);
                } else {
                    result[1].add(points);
                }
                if (LOG.isDbg()) System.out.println("Found intersection: " + points);

                // now the same for the line
                points = new LineIntersection();
                points.intersectionPoint = intersection;
                points.calculateRelatives(shape1, line);
                if (arcIsMain) {
                    result[1].add(points);
                } else {
                    result[0].add(points);
                }
                if (LOG.isDbg()) System.out.println("Found intersection: " + points);
            }
        }

        return result;
    }

}
