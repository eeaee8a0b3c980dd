/*
 * Contract that every drawing-view state implements: per-frame drawing, lifecycle through start,
 * cancel and isRunning, and touch and draw-position callbacks. It also holds the State enum that
 * the factory maps to implementations, and shared padding constants.
 */
package eu.fenteno.bookva3.drawview.states;

import android.graphics.Canvas;

import eu.fenteno.bookva3.drawview.util.PointEvent;

public interface DrawState {

	public static final float DRAWING_PADDING_X = 0.05f;
	public static final float DRAWING_PADDING_Y = 0.15f;

	enum State {
		SHOW_EXERCISE,
		DRAWING,
		SOLUTION_DISPLAYED,
		CORRECTION_DISPLAYED,
		NOTE_DISPLAYED,
		PAUSE,
		SHOW_EXERCISE_SIMPLE,
		DRAWING_SIMPLE,
	}

	void process(Canvas c);

	State getState();

	void start();

	void cancel();

	boolean isRunning();

	void onTouch();

	void processDrawPosition(Canvas c, PointEvent drawPosition);
}
