/*
 * Treats an axis-aligned rectangle as the area where drawing is accepted, with leftTop holding the
 * smaller and rightBottom the larger x and y. Points are clamped onto it, and lines are cut at the
 * border by intersecting them with the four edges as segments. Arcs are kept only when their
 * bounds fit inside. The two getIntersectedSide methods report which edge a shape crosses,
 * building each edge as a one-segment Multiline through getSide.
 */
package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.util.IntersectionCondition;
import eu.fenteno.mw.shapes.util.IntersectionUtils;
import eu.fenteno.mw.shapes.util.LineIntersection;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class AcceptedDrawingRect  implements AcceptedDrawingArea {
	
	/**
	 * EGAL is what getIntersectedSide returns when both ends lie outside; getSide maps it to the
	 * right edge, the same as RIGHT.
	 */
	public enum Side {
		UP, BOTTOM, LEFT, RIGHT, EGAL
	}
	
	private RectF rect;
	
	public AcceptedDrawingRect(RectF rect) {
		super();
		this.rect = rect;
	}

	@Override
	public boolean isAccepted(PointF p) {
		return rect.isWithin(p);
	}


	@Override
	public boolean isAccepted(RectF shapeR) {
		return rect.contains(shapeR);
	}

	/**
	 * Clamps each coordinate on its own, so a point beyond a corner lands on that corner; e.g.
	 * with x 0..10 and y 0..5, (12, -3) becomes (10, 0).
	 */
	@Override
	public PointF adjustToBeAccepted(PointF p) {
		float x, y; 
		if(p.x < rect.leftTop.x) {
			x = rect.leftTop.x;
		} else {
			if(p.x > rect.rightBottom.x) {
				x = rect.rightBottom.x;
			} else {
				x = p.x;
			}
		}
		if(p.y < rect.leftTop.y) {
			y = rect.leftTop.y;
		} else {
			if(p.y > rect.rightBottom.y) {
				y = rect.rightBottom.y;
			} else {
				y = p.y;
			}			
		}
		return new PointF(x,y);	
	}
	
	@Override
	public PointF adjustToBeAccepted(PointF p, float maxAdjustableD) {
		float x, y; 
		if(p.x < rect.leftTop.x && p.x >= rect.leftTop.x - maxAdjustableD) {
			x = rect.leftTop.x;
		} else {
			if(p.x > rect.rightBottom.x && p.x <= rect.rightBottom.x + maxAdjustableD) {
				x = rect.rightBottom.x;
			} else {
				x = p.x;
			}
		}
		if(p.y < rect.leftTop.y && p.y >= rect.leftTop.y - maxAdjustableD) {
			y = rect.leftTop.y;
		} else {
			if(p.y > rect.rightBottom.y && p.y <= rect.rightBottom.y + maxAdjustableD) {
				y = rect.rightBottom.y;
			} else {
				y = p.y;
			}							
		}
		return new PointF(x,y);
	}


	@Override
	public PointF adjustEndToBeAccepted(Line line) {
		// Edges are tested top, bottom, left, right; a line through a corner can be found on two
		// edges at the same point.
		List<PointF> boundsIntersections = new ArrayList<PointF>(2);	
		Line border = new Line (new PointF(rect.leftTop.x, rect.leftTop.y), 
				new PointF(rect.rightBottom.x, rect.leftTop.y));
		PointF intersection = IntersectionUtils.findIntersection(line, border, IntersectionCondition.Segments);
		if(intersection != null) {
			boundsIntersections.add(intersection);
		}
		border = new Line (new PointF(rect.leftTop.x, rect.rightBottom.y), 
				new PointF(rect.rightBottom.x, rect.rightBottom.y));
		intersection = IntersectionUtils.findIntersection(line, border, IntersectionCondition.Segments);
		if(intersection != null) {
			boundsIntersections.add(intersection);
		}
		border = new Line (new PointF(rect.leftTop.x, rect.leftTop.y), 
				new PointF(rect.leftTop.x, rect.rightBottom.y));
		intersection = IntersectionUtils.findIntersection(line, border, IntersectionCondition.Segments);
		if(intersection != null) {
			boundsIntersections.add(intersection);
		}
		border = new Line (new PointF(rect.rightBottom.x, rect.leftTop.y), 
				new PointF(rect.rightBottom.x, rect.rightBottom.y));
		intersection = IntersectionUtils.findIntersection(line, border, IntersectionCondition.Segments);
		if(intersection != null) {
			boundsIntersections.add(intersection);
		}
		
		PointF result;
		// Only the first two crossings count. If they run, in found order, against the line the
		// first is taken, otherwise the second, giving the one reached later along the line as
		// ShapeUtils.isSameDirection judges it.
		if(boundsIntersections.size() > 1) {
			border = new Line(boundsIntersections.get(0), boundsIntersections.get(1));
			if(!ShapeUtils.isSameDirection(border, line)) {
				result = border.getStart();
			} else {
				result = border.getEnd();
			}
		} else {
			// A single crossing is returned only when the path from the line's start to it runs
			// the line's way; otherwise, and with no crossing, the end is kept if inside, else
			// null.
			if(boundsIntersections.size() == 1) {
				border = new Line(line.getStart(), boundsIntersections.get(0));
				if(ShapeUtils.isSameDirection(line, border)) {
					return border.getEnd();
				}
			} 
			result = isAccepted(line.getEnd()) ? line.getEnd() : null;
		}
		return result;
	}

	@Override
	public Arc adjustArcToBeAccepted(Arc drawingShape) {
		Arc result; 
		if(!isAccepted(drawingShape.getBounds())) {
			result = null;
		} else {
			result = drawingShape;
		}
		return result;
	}


	/**
	 * With mustBeOnTheOtherSide and both ends outside, EGAL is returned without any intersection
	 * test. Otherwise sides are tried in enum order and the first crossed wins, so a shape
	 * crossing top and right reports UP; null when none is crossed.
	 */
	public Side getIntersectedSide(ComparableShape shape, boolean mustBeOnTheOtherSide) {
		Side result;
		if(mustBeOnTheOtherSide && isOutSide(shape.getStart()) && isOutSide(shape.getEnd())) {
			// start and end both outside - does not matter what we remove
			result = Side.EGAL;
		} else {
			result = null;
			for(Side side : Side.values()) {
				List<LineIntersection>[] ips = IntersectionUtils.findIntersections(shape, 
						new Multiline(new Line[]{getSide(side)}), 
						true);
				if(ips[0].size() > 0) {
					result = side;
					break;
				}
			}			
		}
		return result;
	}

	/**
	 * Picks the side whose crossing lies closest to the shape's start, or null if no side is
	 * crossed. EGAL falls through to the RIGHT border here too, and RIGHT, tried first, wins the tie.
	 */
	public Side getIntersectedSide(Multiline shape) {
		Map<Side, List<LineIntersection>> sideIntersections = new EnumMap<Side, List<LineIntersection>>(Side.class);
		for(Side side : Side.values()) {			
			List<LineIntersection>[] ips = IntersectionUtils.findIntersections(shape, 
					new Multiline(new Line[]{getSide(side)}), 
					false);
			if(ips[0].size() > 0) {
				sideIntersections.put(side, ips[0]);
			}
		}		
		Side result = null;
		// Squared distances suffice because only their order matters, saving a square root per
		// crossing.
		float minDistanceToStart = Float.MAX_VALUE;
		for(Side side : sideIntersections.keySet()) {
			List<LineIntersection> intersections = sideIntersections.get(side);
			for(LineIntersection lis: intersections) {
				float d = PointUtils.calculateSqrDistance(lis.intersectionPoint, shape.getStart());
				if(d < minDistanceToStart) {
					minDistanceToStart = d;
					result = side;
				}
			}
		}
		return result;
	}

	/**
	 * Edges run left to right or top to bottom; the default branch serves both RIGHT and EGAL.
	 */
	private Line getSide(Side side) {
		Line result;
		switch (side) {
		case UP:
			result = new Line(rect.leftTop, new PointF(rect.rightBottom.x, rect.leftTop.y));
			break;
		case BOTTOM:
			result = new Line(new PointF(rect.leftTop.x, rect.rightBottom.y), rect.rightBottom);
			break;
		case LEFT:
			result = new Line(rect.leftTop, new PointF(rect.leftTop.x, rect.rightBottom.y));
			break;
		default: // RIGHT
			result = new Line(new PointF(rect.rightBottom.x, rect.leftTop.y), rect.rightBottom);
		}
		return result;
	}

	private boolean onTheOtherSide(Side side, ComparableShape shape) {
		boolean result;
		switch (side) {
		case UP:
			result = shape.getStart().y < rect.leftTop.y && shape.getEnd().y < rect.leftTop.y;
			break;
		case BOTTOM:
			result = shape.getStart().y < rect.rightBottom.y && shape.getEnd().y > rect.rightBottom.y;
			break;
		case LEFT:
			result = shape.getStart().x < rect.leftTop.x && shape.getEnd().x < rect.leftTop.x;
			break;
		default: // RIGHT
			result = shape.getStart().x < rect.rightBottom.x && shape.getEnd().x > rect.rightBottom.x;
		}
		return result;
	}

	/**
	 * Points lying exactly on an edge do not count as outside.
	 */
	private boolean isOutSide(PointF p) {
		return p.x < rect.leftTop.x || p.x > rect.rightBottom.x || p.y < rect.leftTop.y || p.y > rect.rightBottom.y;
	}

	@Override
	public String toString() {
		return "AcceptedDrawingRect{" +
				"rect=" + rect +
				'}';
	}

	public RectF getBorders() {
		return rect;
	}
}
