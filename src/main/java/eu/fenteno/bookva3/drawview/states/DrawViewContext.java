/*
 * Services a drawing view lends to its states: the shape lists and the shape being drawn, the
 * drawing hint and corrected sign passed between states, canvas mapping and shape drawing, media,
 * progress, a Handler and the parent view. Through StateChangeListener it also receives the
 * onChange calls that states use to switch to the next state.
 */
package eu.fenteno.bookva3.drawview.states;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import eu.fenteno.boogameslib.util.BookvaMediaPlayer;
import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.bookva3.util.popuphint.PopupHintHelper;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;
import eu.fenteno.mw.analyze.detail.DrawingHint;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;

import java.util.List;
import java.util.Map;

public interface DrawViewContext extends StateChangeListener {

	DrawState getCurrentState();

	List<Sign> getAllSignsToDraw();

	Map<ComparableShape, ComparableShape> getApproxim2RawShapes();

	Sign getShapeList();

	void eraseShapes();

	void drawCurrentShapes(Canvas c);

	void setCurrentShape(Multiline currentShape);

	Multiline getCurrentShape();

	Sign getCorrectedSign();

	PointF mapPoint(PointF point, Canvas canvas);

	PointF unmapPoint(float x, float y, Canvas canvas);

	void drawShapes(Canvas canvas, List<ComparableShape> currentShapes, Paint paint);

	void drawShape(Canvas canvas, ComparableShape comparableShape, Paint paint);

	/**
	 * completion is the fraction of the shape to draw, from 0 to 1 when a hint is drawn;
	 * correction drawing passes -1.
	 */
	void drawShape(Canvas canvas, ComparableShape comparableShape, Paint paint, float completion);

	PopupHintHelper getPopupHintHelper();

	RectF calculateRectForAcceptedDrawingArea(Canvas c);

	void saveShapeImages(String tag, List<ComparableShape> ... shapeLists);

	void setDrawingHint(DrawingHint drawingHint);

	DrawingHint getDrawingHint();

	void setCorrectedSign(Sign correctedSign);

	LevelProgress getLevelProgress();

	eu.fenteno.boogameslib.util.modules.Module getModule();

	BookvaMediaPlayer getBookvaMediaPlayer();

	DrawStateFactory getStateFactory();

	List<Sign> getSignsToDraw();

	List<Sign> getSignsToDrawSimple();

	Context getContext();

	/**
	 * States read the display density from this view's resources to size their strokes.
	 */
	BaseSurfaceView getParentView();

	/**
	 * States use it to post animator starts.
	 */
	Handler getHandler();
}
