/*
 * Provides static geometry helpers. They compare floats, points, rectangles, lines, arcs, shapes
 * and signs within a tolerance, which is 0.001 by default. They measure distances from points to
 * segments, lines and rays, and derive line coefficients. They find the extreme corners of a list
 * of shapes and the zoom that fits those shapes into a target size.
 */
package eu.fenteno.mw.shapes.util;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PointUtils {
	
	private static final L LOG = L.getLog(PointUtils.class.getSimpleName());
	
	public static float calculateDistance(PointF p1, PointF p2) { 
		return (float)Math.sqrt(calculateSqrDistance(p1, p2));
	}
	
	public static float calculateSqrDistance(PointF p1, PointF p2) { 
		return (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
	}

	public static boolean floatsEqual(float value1, float value2) {
		return floatsEqual(value1, value2, 0.001f);
	}
	
	/**
	 * The comparison is strict: values count as equal only if they differ by less than
	 * `precision`. With the default, 1.0 and 1.0005 are equal.
	 */
	public static boolean floatsEqual(float value1, float value2, float precision) {
		return Math.abs(value1 - value2) < precision;
	}

	public static boolean floatsEqual(PointF point1, PointF point2) {
		return floatsEqual(point1.x, point2.x) && floatsEqual(point1.y, point2.y);
	}
	
	public static boolean floatsEqual(PointF point1, PointF point2, float precision) {
		return floatsEqual(point1.x, point2.x, precision) && floatsEqual(point1.y, point2.y, precision);
	}
	
	public static boolean floatsEqual(RectF rect1, RectF rect2) {
		return floatsEqual(rect1.leftTop, rect2.leftTop) && floatsEqual(rect1.rightBottom, rect2.rightBottom);
	}
	
	public static boolean floatsEqual(RectF rect1, RectF rect2, float precision) {
		return floatsEqual(rect1.leftTop, rect2.leftTop, precision) && floatsEqual(rect1.rightBottom, rect2.rightBottom, precision);
	}
	
	public static boolean floatsEqual(Line line1, Line line2) {
		return floatsEqual(line1.start, line2.start) && floatsEqual(line1.end, line2.end);
	}
	
	public static boolean floatsEqual(Arc arc1, Arc arc2) {
		return floatsEqual(arc1.startAngle, arc2.startAngle) 
				&& floatsEqual(arc1.sweepAngle, arc2.sweepAngle) 
				&& floatsEqual(arc1.bounds, arc2.bounds);
	}
	
	public static boolean floatsEqual(Arc arc1, Arc arc2, float anglePrecision, float boundsPrecision) {
		return floatsEqual(arc1.startAngle, arc2.startAngle, anglePrecision) 
				&& floatsEqual(arc1.sweepAngle, arc2.sweepAngle, anglePrecision) 
				&& floatsEqual(arc1.bounds, arc2.bounds, boundsPrecision);
	}
	
	/**
	 * Compares the two shape lists pairwise by index, so the same shapes in a different order
	 * count as different.
	 */
	public static boolean floatsEqual(Sign sign1, Sign sign2) {
		if(sign1.getShapeList().size() == sign2.getShapeList().size()) {
			for(int i = 0; i < sign1.getShapeList().size(); i++) {
				if(!floatsEqual(sign1.getShapeList().get(i), sign2.getShapeList().get(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Greedily matches each shape of sign1 to the first unused shape of sign2 that equals it,
	 * either as it is or reverted. The signIdxs set keeps any sign2 shape from being matched
	 * twice.
	 */
	public static boolean floatsEqualNoOrder(Sign sign1, Sign sign2) {
		if(sign1.getShapeList().size() == sign2.getShapeList().size()) {
			Set<Integer> signIdxs = new HashSet<Integer>(sign1.getShapeList().size());
			search:
			for(int i = 0; i < sign1.getShapeList().size(); i++) {
				for(int k = 0; k < sign2.getShapeList().size(); k++) {
					if(signIdxs.contains(k)) continue;
					ComparableShape s1 = sign1.getShapeList().get(i);
					ComparableShape s2 = sign2.getShapeList().get(k);
					if(floatsEqual(s1, s2) || floatsEqual(s1, (ComparableShape) s2.revert())) {
						signIdxs.add(k);
						continue search;
					}
				}
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Multilines match only if their segments are equal in the same order. Two arcs use the arc
	 * comparison. Any other pairing, including a multiline with an arc, returns false.
	 */
	public static boolean floatsEqual(ComparableShape shape1, ComparableShape shape2) {
		if (shape1 instanceof Multiline && shape2 instanceof Multiline) {
			Multiline m1 = (Multiline)shape1;
			Multiline m2 = (Multiline)shape2;
			if (m1.getShapesCount() == m2.getShapesCount()) {
				for(int i = 0; i < m1.getShapesCount(); i++) {
					if (!floatsEqual(m1.getShape(i), m2.getShape(i))) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		return shape1 instanceof Arc && shape2 instanceof Arc ? floatsEqual((Arc)shape1, (Arc)shape2) : false;
	}
	
	public static boolean floatsSmallOrEqual(float value1, float value2) {
		return value1 < value2 || floatsEqual(value1, value2); 
	}
	
	public static boolean se(float value1, float value2) {
		return floatsSmallOrEqual(value1, value2); 
	}
	
	public static boolean ge(float value1, float value2) {
		return value1 > value2 || floatsEqual(value1, value2); 
	}
	
	/**
	 * True when the value is within 0.001 of zero.
	 */
	public static boolean nullEqual(float value1) {
		return floatsEqual(value1, 0); 
	}
	
	public static boolean doublesEqual(double value1, double value2) {
		return Math.abs(value1 - value2) < 0.001; 
	}

	public static float calculateDistanceToLineSegment(Line line, PointF p) {
		PointF pb = calculateNearestPointOnLineSegment(line, p);
		return calculateDistance(pb, p);
	}

	/**
	 * Projects p onto the segment. c1 = w·v measures how far p lies along the segment, and c2 =
	 * |v|² is the length of the full segment on that scale. For example, with line (0,0)-(10,0)
	 * and p (4,3): c1 = 40, c2 = 100, b = 0.4, so the result is (4,0). A zero-length line gives c1
	 * = 0, which returns start.
	 */
	public static PointF calculateNearestPointOnLineSegment(Line line, PointF p) {
		PointF pb;
		PointF v = line.end.minus(line.start);
		PointF w = p.minus(line.start);
		float c1 = w.dotProduct(v);
		// A projection at or before the start, within tolerance, clamps to the start.
		if (se(c1, 0)) {
			pb = line.start;
		} else {
			float c2 = v.dotProduct(v);
			// A projection at or past the end clamps to the end.
			if (se(c2, c1)) {
				pb = line.end;
			} else {
				float b = c1 / c2;
				pb = line.start.plus(new PointF(b * v.x, b * v.y));
				if (LOG.isDbg()) {
					System.out.println("calculateDistanceToLineSegment: " + pb);
				}
			}
		}
		return pb;
	}
	
	/**
	 * Returns the minimum distance over all segments, or Float.MAX_VALUE when the multiline has no
	 * segments.
	 */
	public static float calculateBestDistanceToLineSegment(Multiline line, PointF p) {
		float distance = Float.MAX_VALUE;
		for(Line l : line.getShapes()) {
			float d = calculateDistanceToLineSegment(l, p);
			if(d < distance) {
				distance = d;
			}
		}
		return distance;
	}

	/**
	 * Returns the perpendicular distance to the infinite line through start and end: the absolute
	 * cross-product form divided by the segment length.
	 */
	public static float calculateDistanceToLine(Line l, PointF p) {
		return Math.abs((l.start.y - l.end.y)*p.x + (l.end.x-l.start.x)*p.y + (l.start.x*l.end.y - l.start.y*l.end.x) ) / l.getLength();
	}
	
	/**
	 * Uses the infinite-line distance when p is nearer to the endpoint on the ray's side, or
	 * equally near to both. Otherwise it uses the nearer endpoint's distance. For example, with
	 * line (0,0)-(10,0) and p (-5,3): rayOnStart=true gives 3, and false gives about 5.83.
	 */
	public static float calculateDistanceToRay(Line line, PointF p, boolean rayOnStart) {
		float startD = calculateDistance(line.start, p);
		float endD = calculateDistance(line.end, p);
		if(floatsEqual(startD, endD) || (startD < endD && rayOnStart) || (startD > endD && !rayOnStart)) {
			return calculateDistanceToLine(line, p);
		}
		return Math.min(startD, endD);
	}

	/**
	 * Returns {a, b, c} with a*x + b*y = c. For example, (1,3)-(3,7) gives c = (9-7)/2 = 1 and a =
	 * (1-3)/1 = -2, so -2x + y = 1, which is y = 2x + 1. A vertical line gives {1, 0, x}.
	 */
	public static float[] getLineParams(Line l) {
		float[] result;
		float a;
		float b;
		float c;
		if(!floatsEqual(l.start.x, l.end.x)) {
			c = (l.end.x * l.start.y - l.end.y * l.start.x) / (l.end.x - l.start.x);
			// Uses the end point when start.x is about 0, so that the calculation of a does not
			// divide by zero.
			if(!floatsEqual(l.start.x, 0)) {
				a = (c - l.start.y) / l.start.x;
			} else {
				a = (c - l.end.y) / l.end.x;
			}
			b = 1;
		} else {
			b = 0;
			a = 1;
			c = l.start.x;
		}
		result = new float[]{a, b, c};
		if(LOG.isDbg()) {
		}
		return result;
	}
	
	/**
	 * Tests, within tolerance, only whether p lies inside the axis-aligned box spanned by the
	 * endpoints, not whether it is on the line. For example, (8,2) passes for line (0,0)-(10,10).
	 * The single & evaluates both axis checks.
	 */
	public static boolean isOnSegment(Line l, PointF p) {
		return (se(l.getStart().x, p.x) && ge(l.getEnd().x, p.x)
				|| (se(l.getEnd().x, p.x) && ge(l.getStart().x, p.x)))
				&
				(se(l.getStart().y, p.y) && ge(l.getEnd().y, p.y)
				|| (se(l.getEnd().y, p.y) && ge(l.getStart().y, p.y)));
	}
	
	/**
	 * For each axis, checks that p is at or beyond start in the direction of end. There is no
	 * bound at the far side, so with line (0,0)-(2,0) the point (5,0) passes.
	 */
	public static boolean isOnForwardingSegment(Line l, PointF p) {
		return (se(l.getStart().x, l.getEnd().x) ? 
						se(l.getStart().x, p.x)
						: ge(l.getStart().x, p.x))
				& (se(l.getStart().y, l.getEnd().y) ? 
						se(l.getStart().y, p.y) 
						: ge(l.getStart().y, p.y));
	}

	/**
	 * For arcs, uses the points at angles 270 and 180 plus, when needed, the endpoints; for other
	 * shapes, uses the bounds' leftTop. The x and y minima are taken separately, so the result
	 * need not be any of the input points.
	 */
	public static PointF getLeftTopPoint(List<ComparableShape> shapes) {
		List<PointF> allPoints = new ArrayList<PointF>();
		for(ComparableShape c : shapes) {
			if(c instanceof Arc) {
				Arc a = (Arc)c; 
				allPoints.addAll(findMaxMinPoints(a, 270, 180));
			} else {
				allPoints.add(c.getBounds().leftTop);
			}
		}
		return findMinXY(allPoints);
	}
	
	private static PointF findMinXY(List<PointF> points) {
		// With no points the result stays (Float.MAX_VALUE, Float.MAX_VALUE).
		float x = Float.MAX_VALUE;
		float y = Float.MAX_VALUE;
		for(PointF p : points) {
			if(x > p.x) x = p.x;
			if(y > p.y) y = p.y;
		}
		return new PointF(x, y);
	}

	private static PointF findMaxXY(List<PointF> points) {
		float x = -Float.MAX_VALUE;
		float y = -Float.MAX_VALUE;
		for(PointF p : points) {
			if(x < p.x) x = p.x;
			if(y < p.y) y = p.y;
		}
		return new PointF(x, y);
	}
	
	private static List<PointF> findMaxMinPoints(Arc a, float... angle) {
		List<PointF> allPoints = new ArrayList<PointF>(4);
		for(float alpha: angle) {
			PointF p = a.getPointAtAngle(alpha);
			if(p != null) {
				allPoints.add(p);
			}
		}
		// The endpoints are added only when not exactly two angle points were found, so a single
		// hit yields three points.
		if(allPoints.size() != 2) {
			allPoints.add(a.getStart());
			allPoints.add(a.getEnd());
		}
		return allPoints;
	}

	public static PointF getRightBottomPoint(List<ComparableShape> shapes) {
		List<PointF> allPoints = new ArrayList<PointF>();
		for(ComparableShape c : shapes) {
			if(c instanceof Arc) {
				Arc a = (Arc)c; 
				allPoints.addAll(findMaxMinPoints(a, 90, 0));
			} else {
				allPoints.add(c.getBounds().rightBottom);
			}
		}
		return findMaxXY(allPoints);
	}

	/**
	 * Measures the extent from leftTop to the shapes' right-bottom point and scales each axis to
	 * the target size, snapping to 1 when the size already matches within 0.001. The smaller scale
	 * is used, so the shapes fit in both directions. For example, an extent of 200x100 and a
	 * target of 400x400 give scales of 2 and 4, so the result is 2.
	 */
	public static float calculateZoom(List<ComparableShape> shapes, PointF leftTop,
			float width, float height) {
		if(LOG.isDbg()) {
			System.out.println("Calculate zoom: shift: " + leftTop + ", targetWidth: " + width + ", y: " + height);
		}
		PointF maxPoint = getRightBottomPoint(shapes);
		float x = maxPoint.x - leftTop.x;
		float y = maxPoint.y - leftTop.y;
		float widthWithoutPadding = width * 1f;
		float heightWithoutPadding = height * 1f; 
		float scaleX = floatsEqual(x, widthWithoutPadding) ? 1 : widthWithoutPadding / x;
		float scaleY = floatsEqual(y, heightWithoutPadding) ? 1 : heightWithoutPadding / y;
		float result = Math.min(scaleX, scaleY);
		if(LOG.isDbg()) {
			System.out.println("Calculate zoom result: " + result + ", x: " + x + ", y: " + y);
		}
		return result;
	}
	
	/**
	 * Converts atan(tg) to degrees and shifts the result by the quadrant of p. For example, tg = 1
	 * and p (1,1) give 45 + 180 = 225. A point with x > 0 and y < 0 gives 180 - result, and one
	 * with x < 0 and y > 0 gives 360 - result. For any other p, except x > 0 with a result near 0,
	 * the atan value is returned unchanged.
	 */
	public static float getPointAngle(float tg, PointF p) {
		float result = (float) (Math.atan(tg) * 180 / Math.PI);
		if (p.x > 0 && (p.y > 0 || nullEqual(result))) {
			result += 180;
		} else if(p.x > 0 && p.y < 0) {
			result = 180 - result;
		} else if(p.x < 0 && p.y > 0) {
			result = 360 - result;
		}
		return result;
	}
}
