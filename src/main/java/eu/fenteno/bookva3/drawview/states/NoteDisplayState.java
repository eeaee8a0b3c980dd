/*
 * Shows the similarity note for the last attempt beside either the corrected sign or the plain
 * solution, then goes back to drawing. start takes the note from the current drawing hint, or a
 * random value when there is none, and gives it to NoteDisplayComponent. Once the component
 * reports the note as shown, the listener records the try and asks the context for a state change
 * that erases the shapes first. process paints the sign or correction on each frame, then the note
 * component on top.
 */
package eu.fenteno.bookva3.drawview.states;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import eu.fenteno.mogulib2.ui.components.NoteDisplayComponent;
import eu.fenteno.mogulib2.ui.text.DrawText;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Sign;

import java.util.Random;

public class NoteDisplayState extends AbstractDrawState<ValueAnimator> {

    private NoteDisplayComponent noteDisplayComponent;
    private DrawText drawText;
    private Paint displayPaint;
    private boolean showSignOnly = false;
    private Sign correctedSign;

    public NoteDisplayState(DrawViewContext drawViewContext) {
        super(drawViewContext);
        // The corrected sign is read once, when the state is constructed, not again on each start.
        correctedSign = drawViewContext.getCorrectedSign();
    }

    @Override
    public State getState() {
        return State.NOTE_DISPLAYED;
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        noteDisplayComponent = new NoteDisplayComponent();
        noteDisplayComponent.setOnNoteDisplayedListener(new NoteDisplayComponent.onNoteDisplayedListener() {
            @Override
            public void onNoteDisplayed(float note) {
                if (drawViewContext.getDrawingHint() != null) {
                    // The note in 0..1 is stored as a whole percentage, so 0.874 becomes 87.
                    // Without a hint nothing is stored, because the note was random.
                    drawViewContext.getLevelProgress().addTry(Math.round(note * 100));
                    Log.d(TAG, "Adding level progress: " + drawViewContext.getLevelProgress());
                }

                drawViewContext.onChange(new StateChanger() {
                    @Override
                    public void changeState(DrawViewContext drawViewContext) {
                        drawViewContext.eraseShapes();
                        drawViewContext.onChange(State.NOTE_DISPLAYED, State.DRAWING);
                    }
                });
            }
        });

        displayPaint = new Paint();
        displayPaint.setAntiAlias(true);
        displayPaint.setStyle(Paint.Style.STROKE);
        displayPaint.setStrokeCap(Paint.Cap.ROUND);
        displayPaint.setARGB(255, 0, 0, 200);
        displayPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH / drawViewContext.getParentView().getResources().getDisplayMetrics().density);
    }


    @Override
    public void start() {
        // nextInt(33) yields 0 to 32, so the fallback note lies between 0.00 and 0.32.
        final float simNote = drawViewContext.getDrawingHint() != null ? drawViewContext.getDrawingHint().getSimilarityNote() :
                new Random().nextInt(33) / 100f;
        Log.d(TAG, "Displaying similary note: " + simNote);
        noteDisplayComponent.start(simNote, drawViewContext.getHandler());

        // The corrected sign is shown only when a hint exists and getApproxim2RawShapes is empty;
        // in every other case the solution text is drawn instead.
        showSignOnly = drawViewContext.getDrawingHint() == null || !drawViewContext.getApproxim2RawShapes().isEmpty();
        drawText = SolutionDisplayState.createDrawText(displayPaint, drawViewContext);
    }

    @Override
    public void process(Canvas c) {
        super.process(c);

        if (!showSignOnly && correctedSign != null) {
            for (ComparableShape shape : correctedSign.getShapeList()) {
                drawViewContext.drawShape(c, shape, displayPaint, -1);
            }

            // The correction state's own process runs on the same canvas, so its marks are laid
            // over the corrected shapes just drawn.
            drawViewContext.getStateFactory().getDrawState(State.CORRECTION_DISPLAYED).process(c);
        } else {
            drawText.drawText(c, SolutionDisplayState.createDrawBounds(c));
        }

        // Drawn last so the note sits above the sign or solution.
        noteDisplayComponent.process(c);
    }
}
