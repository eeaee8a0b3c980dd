/*
 * Records the point where a line meets a multiline or an arc, and turns it into a fraction along
 * that shape measured from its highest end. A caller sets intersectionPoint first and then calls
 * calculateRelatives, which stores the fraction in relativeDistanceToHighestEnd. compareTo sorts
 * intersections by that raw fraction, while getRelativeDiff compares them after damping values
 * that fall outside 0..1. For a multiline the fraction is the length walked from the highest end
 * to the intersection, divided by the total length. For an arc it is the angle from the arc's
 * start to the intersection, divided by the sweep.
 */
package eu.fenteno.mw.shapes.util;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Shape;

public class LineIntersection implements Comparable<LineIntersection> {
	
	private static final L LOG = L.getLog(LineIntersection.class.getSimpleName());
	
	/**
	 * Must be set before calculateRelatives or toString is called, since both read it without a
	 * null check.
	 */
	public PointF intersectionPoint;
	
	/**
	 * Distance from intersection to higher segment's end relative to segment's length.
	 * When crossing point is on start than value is 0, if intersection point lies on the end then value is 1.
	 * When intersection point lies outside the segment relativeDistance is greater than 1 or less than 0.
	 */
	private float relativeDistanceToHighestEnd = 0f;
	/**
	 * Distance from intersection to higher segment's end to which we intersected relative to segment's length
	 */
	private float relativeDistanceToHighestEndIntersected = 0f;
	
	public LineIntersection() {
	}
	
	/**
	 * Only relativeDistanceToHighestEnd is filled here; the "Intersected" value is only ever
	 * assigned through its setter.
	 */
	void calculateRelatives(ComparableShape composite, Line line) {
		relativeDistanceToHighestEnd = calculateRelativeValue(composite, line);
	}

	/**
	 * Any shape that is not a Multiline is cast to Arc, so callers may pass only these two kinds.
	 */
	private float calculateRelativeValue(ComparableShape composite,
			Line line) {
		float distance;
		if(composite instanceof Multiline) {
			float cutLength = cutFromIntersectToTheHighestEnd((Multiline)composite, line, intersectionPoint);
			distance = cutLength / composite.getLength();
		} else {
			Arc arc = (Arc)composite;
			arc = arc.normalizeSweepAngle();
			PointF center = arc.getBounds().getCenter();
			Line l2 = new Line(intersectionPoint, center);
			float intersectionAngle = ShapeUtils.getLineAngle(l2);
			// Sweeps above 320 degrees are measured from angle 0 instead of from the arc's own
			// start angle.
			float startAngle = arc.sweepAngle > 320 ? 0f : arc.startAngle;
			float diffAngle = ShapeUtils.getAngleDiff(startAngle, intersectionAngle, arc.sweepAngle > 0 ? 1 : -1);
			// If the angle walked in the sweep direction exceeds the sweep by more than 0.001, the
			// point is outside the arc. The angle is then measured backwards from the start and
			// forwards from the end, and the smaller of the two is used; the end-based one is
			// shifted by the sweep.
			if(!PointUtils.floatsSmallOrEqual(diffAngle, arc.sweepAngle)) {
				diffAngle = ShapeUtils.getAngleDiff(startAngle, intersectionAngle, arc.sweepAngle > 0 ? -1 : 1);
				float diffAngle2 = ShapeUtils.getAngleDiff(arc.sweepAngle + startAngle, intersectionAngle, arc.sweepAngle > 0 ? 1 : -1);
				if(Math.abs(diffAngle) > Math.abs(diffAngle2)) {
					diffAngle = diffAngle2 + arc.sweepAngle;
				}
			}
			// The ratio is taken as an absolute value, so an arc's fraction is never negative.
			distance = Math.abs(diffAngle / arc.sweepAngle);
			if(LOG.isDbg()) {
				System.out.println("intersectionAngle arc: " + intersectionAngle + ", diffAngle: " + diffAngle + ", relativeDistanceToHighestEnd: " + distance);
			}
		}
		return distance;
	}
	
	/**
	 * Adds the full lengths of the segments before the one matching `segment`, then adds the
	 * distance from that segment's start to the intersection. If no segment matches, the total
	 * length of the composite is returned.
	 */
	float cutFromIntersectToTheHighestEnd(CompositeShape<Line> composite, Line segment, PointF intersection) {
		float cutLength = 0f;
		// Orients the composite from its highest end, so that the length is counted from that end.
		composite = adjustFromHighestToLowestEnd(composite);
		int segmentIdx = 0;
		for (; segmentIdx < composite.getShapesCount(); segmentIdx++) {
			Line s = composite.getShape(segmentIdx);
			if(!s.segmentsEqual(segment)) {
				float len = s.getLength();
				cutLength += len; 
				if (LOG.isDbg()) {
					System.out.println("cutFromIntersectToTheHighestEnd: adding line " + s + " " + len);
				}
			} else {
				float startDistance = PointUtils.calculateDistance(s.start, intersection);
				float endDistance = PointUtils.calculateDistance(s.end, intersection);
				// Only on the first segment can the intersection lie before the start. In that
				// case the distance is made negative, for example segment (0,0)-(10,0) and
				// intersection (-2,0) give startDistance 2 and endDistance 12 > 10, which yields
				// -2.
				if(segmentIdx == 0) {
					if(s.getLength() < endDistance && startDistance < endDistance)
						startDistance = -startDistance;
				}
				cutLength += startDistance;
				if (LOG.isDbg()) {
					System.out.println("cutFromIntersectToTheHighestEnd: adding last part " + startDistance + ", line: " + s + ", " + segment);
				}
				break;
			}
			
		}
		if (LOG.isDbg()) {
			System.out.println("cutFromIntersectToTheHighestEnd: " + cutLength);
		}
		return cutLength;
	}
	
	
	
	/**
	 * Reverts the shape when its start is not its highest end. The unchecked cast relies on revert
	 * returning the same shape type.
	 */
	public static <T extends Shape> T adjustFromHighestToLowestEnd(T shape) {
		return !isFromHighestToLowestEnd(shape) ? (T)shape.revert() : shape;
	}
	
	/**
	 * Returns true when the start's y is below the end's y by 0.001 or more, or when the y values
	 * are within 0.001 and the start's x is not greater than the end's x. For example, start (0,5)
	 * and end (0,2) give a y difference of 3 > 0, so the result is false.
	 */
	public static <T extends Shape> boolean isFromHighestToLowestEnd(T shape) {
		PointF pointFromEnd = shape.getStart().minus(shape.getEnd());
		boolean revert = !PointUtils.nullEqual(pointFromEnd.y) ? pointFromEnd.y > 0 
				: pointFromEnd.x > 0;
		return !revert; 
	}
	
	@Override
	public String toString() {
		return intersectionPoint.toString() + "; " + relativeDistanceToHighestEnd; 
	}

	/**
	 * Calculates the difference between the adjusted relative distances of two intersections.
	 */
	public float getRelativeDiff(LineIntersection another) {
		return adjustDistanceForOversize() - another.adjustDistanceForOversize();
	}

	/**
	 * Compresses the overshoot outside 0..1 by a factor of 0.35, so that points beyond an end
	 * count less. For example, 1.4 becomes 1.14, -0.2 becomes -0.07, and 0.6 stays 0.6.
	 */
	private float adjustDistanceForOversize() {
		final float increment = 0.35f;
		return relativeDistanceToHighestEnd > 1f ? (relativeDistanceToHighestEnd - 1f) * increment + 1f
				: (relativeDistanceToHighestEnd < 0f ? increment * relativeDistanceToHighestEnd : relativeDistanceToHighestEnd);
	}

	@Override
	public int compareTo(LineIntersection another) {
		// Orders by the raw, undamped relative distance.
		return Float.compare(relativeDistanceToHighestEnd, another.relativeDistanceToHighestEnd);
	}

	public float getRelativeDistanceToHighestEnd() {
		return relativeDistanceToHighestEnd;
	}

	public float getRelativeDistanceToHighestEndIntersected() {
		return relativeDistanceToHighestEndIntersected;
	}

	public void setRelativeDistanceToHighestEndIntersected(
			float relativeDistanceToHighestEndIntersected) {
		this.relativeDistanceToHighestEndIntersected = relativeDistanceToHighestEndIntersected;
	}

}
