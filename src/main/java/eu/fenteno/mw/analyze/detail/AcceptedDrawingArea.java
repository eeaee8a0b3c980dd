package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;

/**
 * Region a drawing is clipped to. Implementations decide what counts as inside and how points,
 * lines and arcs are pulled onto it.
 */
public interface AcceptedDrawingArea {

	/**
	 * returns true if point is in the accepted area 
	 * @param p point
	 */
	boolean isAccepted(PointF p);

	/**
	 * returns true if the rectangle is in the accepted area 
	 * @param shapeR bounds of a shape
	 */
	boolean isAccepted(RectF shapeR);

	/**
	 * moves p onto the accepted area
	 * @param p point
	 */
	PointF adjustToBeAccepted(PointF p);
	
	/**
	 * if p is outside the area but within maxAdjustableD, move it onto the border, otherwise keep it 
	 * @param p point
	 */
	PointF adjustToBeAccepted(PointF p, float maxAdjustableD);

	/**
	 * returns the end of the line within the area, or null if there is none 
	 * @param line line
	 */
	PointF adjustEndToBeAccepted(Line line);
	
	
	/**
	 * returns the arc if it fits in the area, otherwise null
	 */
	Arc adjustArcToBeAccepted(Arc drawingShape);

}
