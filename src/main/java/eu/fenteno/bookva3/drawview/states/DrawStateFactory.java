/*
 * Maps a State value to a fresh state object bound to the shared DrawViewContext; no state object
 * is reused between calls.
 */
package eu.fenteno.bookva3.drawview.states;

public class DrawStateFactory {

	private DrawViewContext context;

	public DrawStateFactory(DrawViewContext context) {
		this.context = context;
	}

	public DrawState getDrawState(DrawState.State state) {
		return createDrawState(state);
	}

	private DrawState createDrawState(DrawState.State state) {
		// Each call builds a new instance; PAUSE has no case, so it returns null.
		DrawState drawState = null;

		switch (state) {
			case SHOW_EXERCISE:
				drawState = new ExerciseDisplayState(context);
				break;
			case CORRECTION_DISPLAYED:
				drawState = new CorrectionDisplayState(context);
				break;
			case SOLUTION_DISPLAYED:
				drawState = new SolutionDisplayState(context);
				break;
			case NOTE_DISPLAYED:
				drawState = new NoteDisplayState(context);
				break;
			case DRAWING_SIMPLE:
				drawState = new SimpleDrawingDrawState(context);
				break;
			case DRAWING:
				drawState = new DrawingDrawState(context);
				break;
			case SHOW_EXERCISE_SIMPLE:
				drawState = new ExerciseSimpleDisplayState(context);
				break;
		}
		return drawState;
	}
}
