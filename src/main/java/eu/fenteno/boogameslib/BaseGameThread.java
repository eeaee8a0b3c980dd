/*
 * Shared state and helpers for game drawing threads: the signs to practise, the latest touch
 * position and action, level progress, the module and the line paints. The activity hands in signs
 * and module through the setters, touch input arrives through setCurrentPosition, and subclasses
 * draw with the paints and with the shrink helpers that fit rectangles inside the drawing area.
 */
package eu.fenteno.boogameslib;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.SurfaceHolder;

import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.boogameslib.util.modules.Module;
import eu.fenteno.mogulib2.ui.components.NoteDisplayComponent;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public abstract class BaseGameThread extends BaseSignViewThread {
	protected static final float DEFAULT_STROKE_WIDTH = 0.25f;	
	/**
	 * The outer stroke is 1.6 times the inner one, 0.4 against 0.25.
	 */
	protected static final float DEFAULT_OUTER_STROKE_WIDTH = DEFAULT_STROKE_WIDTH * 1.6f;

	protected Random random = new Random();
	
	protected List<Sign> signs;
	protected Paint backgroundPaint;
	protected Paint linePaint;
	protected Paint outerLinePaint;
	
	/**
	 * currentAction stays -1 and currentPosition null until setCurrentPosition is first called.
	 */
	protected int currentAction = -1;
	protected PointF currentPosition;
	protected boolean currentPositionChanged = true;
	
	protected OnNextStepInProgram onNextStepInProgram;
	
	protected LevelProgress levelProgress;
	protected Module module;
	
	protected NoteDisplayComponent noteDisplayComponent; 

	public BaseGameThread(SurfaceHolder surfaceHolder, Context context, Handler handler,
			BaseSurfaceView parentView) {
		super(surfaceHolder, context, handler, parentView);
	}
	
	@Override
	/**
	 * View MUST be REDRAWN after changing position!
	 */
	public void setCurrentPosition(android.graphics.PointF currentPosition, int action) {
		this.currentPositionChanged = true;
		this.currentAction = action;
		// Copies into the library's PointF, so later changes to the caller's Android point do not
		// reach this field.
		this.currentPosition = new PointF(currentPosition.x, currentPosition.y);
	}
	
	public void setSign(Sign sign) {
		// nCopies gives an immutable one-element list, so getSign then returns this sign.
		this.signs = Collections.nCopies(1, sign);
	}
	
	public void setSigns(List<Sign> signs) {
		this.signs = signs;
	}
	
	/**
	 * Provide initialization if necessary
	 */
	protected void init() {
	}

	/**
	 * Reset the game and begin a new one if necessary.
	 */
	protected void reset() {
	}
	
	protected RectF shrink(RectF rect, float shrink) {
		float dw = rect.width() * shrink / 2;
		// Scales about the center: a 100x50 rect with shrink 0.8 gives dw 40 and dh 20, an 80x40
		// rect with the same center.
		float dh = rect.height() * shrink / 2;
		return new RectF(
				rect.centerX() - dw, 
				rect.centerY() - dh, 
				rect.centerX() + dw, 
				rect.centerY() + dh);
	}
	
	/**
	 * Shrinks sign to preserve ratio
	 * @param rect
	 * @param shrink
	 * @return
	 */
	protected RectF shrinkPreserve(RectF rect, float shrink) {
		// Takes the smaller of the two reductions off both sides: 200x100 at 0.8 gives reductions
		// 40 and 20, so realShrink is 20 and the result is 180x80.
		float realShrink = Math.min(rect.width() - rect.width() * shrink, rect.height() - rect.height() * shrink);
		float dw = (rect.width() - realShrink) / 2;
		float dh = (rect.height() - realShrink) / 2;
		return new RectF(rect.centerX() - dw, rect.centerY() - dh, rect.centerX() + dw, rect.centerY() + dh);
	}
	
	protected RectF shrinkAbs(RectF rect, float shrink) {
		// Insets each side by an absolute amount: a 100x60 rect with shrink 5 becomes 90x50.
		float dw = (rect.width() / 2) - shrink;
		float dh = (rect.height() / 2) - shrink;
		return new RectF(
				rect.centerX() - dw, 
				rect.centerY() - dh, 
				rect.centerX() + dw, 
				rect.centerY() + dh);
	}
	
    protected eu.fenteno.mw.shapes.RectF shrinkMW(eu.fenteno.mw.shapes.RectF rect, float shrink) {
        // Same centered scaling as shrink, for the library's RectF type.
        float dw = rect.getWidth() * shrink / 2;
        float dh = rect.getHeight() * shrink / 2;
        PointF center = rect.getCenter();
        return new eu.fenteno.mw.shapes.RectF(
                center.x - dw, 
                center.y - dh, 
                center.x + dw, 
                center.y + dh);
    }
	
	public void setOnNextStepInProgram(OnNextStepInProgram onNextStepInProgram) {
		this.onNextStepInProgram = onNextStepInProgram;
	}
	
	public void setLevelProgress(LevelProgress levelProgress) {
		this.levelProgress = levelProgress;
	}
	
	@Override
	protected void initPaints() {
		// Runs from the BaseSignViewThread constructor, before this class's field initializers, so
		// these paint fields carry no initializer that would overwrite what is set here.
		backgroundPaint = createBackgroundPaint();
		
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setARGB(255, 242, 221, 208);
        // Width is divided by display density, e.g. 0.25 at density 2 gives 0.125.
        linePaint.setStrokeWidth(DEFAULT_STROKE_WIDTH / parentView.getResources().getDisplayMetrics().density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        
        // The copy keeps anti-aliasing, stroke style and round cap; only colour and width differ.
        outerLinePaint = new Paint(linePaint);
        outerLinePaint.setARGB(255, 230, 122, 0);
        outerLinePaint.setStrokeWidth(DEFAULT_OUTER_STROKE_WIDTH / parentView.getResources().getDisplayMetrics().density);
	}
	
	protected Sign getSign() {
		// Returns the first sign; after setSign it is the only one.
		return signs.get(0);
	}
	
	public void setModule(Module module) {
		this.module = module;
	}
	
	public Module getModule() {
		return module;
	}
}
