/*
 * Derives relationship data for a sign's shapes: pairwise intersections and, per shape, which
 * other shapes share an endpoint x or y coordinate. The constructor takes the source sign's shape
 * list under the source id suffixed with _meta. collectMetadata must run before getIntersections,
 * since it fills the map that getIntersections reads. The endpoint queries work out their answers
 * afresh on each call.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.IntersectionUtils;
import eu.fenteno.mw.shapes.util.LineIntersection;
import eu.fenteno.mw.shapes.util.PointUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains detached from the source Sign metadata (same endpoints, intersections)
 */
public class MetaSign extends Sign {

    /**
     * Keyed by shape, so keys rely on the shapes' equals and hashCode; shapes equal to each other
     * share one list.
     */
    private Map<ComparableShape, List<ShapeIntersection>> intersections;
    private int differentEndpointsCount = -1;

    public MetaSign(Sign copy) {
        super(copy.getId() + "_meta", copy.getShapeList());
    }

    public void collectMetadata() {
        // Rebuilt on every call, so repeated calls do not pile up entries.
        intersections = new HashMap<ComparableShape, List<ShapeIntersection>>(3);
        for (int i = 0; i < getShapeList().size(); i++) {
            ComparableShape s1 = getShapeList().get(i);
            // Each unordered pair is visited once, with j starting after i, and both shapes get an
            // entry that names the other.
            for (int j = i + 1; j < getShapeList().size(); j++) {
                ComparableShape s2 = getShapeList().get(j);
                // The call returns two lists: index 0 is filed under s1 and index 1 under s2, each
                // paired with the other shape.
                List<LineIntersection>[] intersections =
                        IntersectionUtils.findIntersections(s1, s2, true);
                List<ShapeIntersection> intersections1 = this.intersections.get(s1);
                if (intersections1 == null) {
                    intersections1 = new ArrayList<ShapeIntersection>();
                    this.intersections.put(s1, intersections1);
                }
                intersections1.add(new ShapeIntersection(s2, intersections[0]));
                List<ShapeIntersection> intersections2 = this.intersections.get(s2);
                if (intersections2 == null) {
                    intersections2 = new ArrayList<ShapeIntersection>();
                    this.intersections.put(s2, intersections2);
                }
                intersections2.add(new ShapeIntersection(s1, intersections[1]));
            }
        }
    }

    public List<SameEndpoint> getWithSameXEndpoints(ComparableShape shape) {
        List<SameEndpoint> result = new ArrayList<SameEndpoint>();
        for (ComparableShape s : getShapeList()) {
            // Shapes equal to the argument, the argument itself included, are skipped.
            if (!s.equals(shape)) {
                // Each flag names the other shape's end first and the argument's end second, so
                // START_END means s's start x matches shape's end x. Several flags can hold at
                // once, as when both ends of two vertical lines share one x.
                Set<SameEnd> sameEndpoints = new HashSet<SameEnd>(1);
                if (PointUtils.floatsEqual(s.getStart().getX(), shape.getStart().getX())) {
                    sameEndpoints.add(SameEnd.START_START);
                }
                if (PointUtils.floatsEqual(s.getStart().getX(), shape.getEnd().getX())) {
                    sameEndpoints.add(SameEnd.START_END);
                }
                if (PointUtils.floatsEqual(s.getEnd().getX(), shape.getStart().getX())) {
                    sameEndpoints.add(SameEnd.END_START);
                }
                if (PointUtils.floatsEqual(s.getEnd().getX(), shape.getEnd().getX())) {
                    sameEndpoints.add(SameEnd.END_END);
                }
                // Only shapes with at least one match are reported.
                if (!sameEndpoints.isEmpty()) {
                    result.add(new SameEndpoint(sameEndpoints, s));
                }
            }
        }
        return result;
    }

    /**
     * Same test as getWithSameXEndpoints, applied to y coordinates.
     */
    public List<SameEndpoint> getWithSameYEndpoints(ComparableShape shape) {
        List<SameEndpoint> result = new ArrayList<SameEndpoint>();
        for (ComparableShape s : getShapeList()) {
            if (!s.equals(shape)) {
                Set<SameEnd> sameEndpoints = new HashSet<SameEnd>(1);
                if (PointUtils.floatsEqual(s.getStart().getY(), shape.getStart().getY())) {
                    sameEndpoints.add(SameEnd.START_START);
                }
                if (PointUtils.floatsEqual(s.getStart().getY(), shape.getEnd().getY())) {
                    sameEndpoints.add(SameEnd.START_END);
                }
                if (PointUtils.floatsEqual(s.getEnd().getY(), shape.getStart().getY())) {
                    sameEndpoints.add(SameEnd.END_START);
                }
                if (PointUtils.floatsEqual(s.getEnd().getY(), shape.getEnd().getY())) {
                    sameEndpoints.add(SameEnd.END_END);
                }
                if (!sameEndpoints.isEmpty()) {
                    result.add(new SameEndpoint(sameEndpoints, s));
                }
            }
        }
        return result;
    }

    public List<ShapeIntersection> getIntersections(ComparableShape shape) {
        // Shapes with no entry, such as the only shape of a one-shape sign, get an empty immutable
        // list.
        List<ShapeIntersection> shapeIntersection = intersections.get(shape);
        if (shapeIntersection == null) {
            shapeIntersection = Collections.<ShapeIntersection>emptyList();
        }
        return shapeIntersection;
    }


    /**
     * Inner, non-static class, so each instance keeps a reference to its MetaSign.
     */
    public class SameEndpoint {
        private Set<SameEnd> sameEnds;
        private ComparableShape shape;

        public SameEndpoint(Set<SameEnd> sameEnds, ComparableShape shape) {
            this.sameEnds = sameEnds;
            this.shape = shape;
        }

        public Set<SameEnd> getSameEnds() {
            return sameEnds;
        }

        public ComparableShape getShape() {
            return shape;
        }
    }

    /**
     * The first part refers to the other shape's end, the second to the queried shape's end.
     */
    public enum SameEnd {
        START_START, END_END, START_END, END_START
    }

    /**
     * One side of a pair: the partner shape and the intersection list filed for this side.
     */
    public static class ShapeIntersection {
        ComparableShape intersectedShape;
        List<LineIntersection> lineIntersection;

        public ShapeIntersection(ComparableShape intersectedShape, List<LineIntersection> lineIntersection) {
            this.intersectedShape = intersectedShape;
            this.lineIntersection = lineIntersection;
        }

        public ComparableShape getIntersectedShape() {
            return intersectedShape;
        }

        public List<LineIntersection> getLineIntersection() {
            return lineIntersection;
        }

        @Override
        public String toString() {
            return "ShapeIntersection{" +
                    "intersectedShape=" + intersectedShape.toStringShort() +
                    ", lineIntersection=" + lineIntersection +
                    '}';
        }
    }

}
