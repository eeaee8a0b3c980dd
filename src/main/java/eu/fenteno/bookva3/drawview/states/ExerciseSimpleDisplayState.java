/*
 * Variant of the exercise display that first paints the sign with a stencil paint derived from
 * linePaint, then runs the parent's overlay and tracing over it, and leads into DRAWING_SIMPLE
 * instead of DRAWING.
 */
package eu.fenteno.bookva3.drawview.states;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import eu.fenteno.mogulib2.ui.text.DrawText;
import eu.fenteno.mogulib2.ui.text.DrawTextContext;

public class ExerciseSimpleDisplayState extends ExerciseDisplayState {

    private Paint stencilPaint;
    private DrawText drawTextStencil;

    public ExerciseSimpleDisplayState(DrawViewContext drawViewContext) {
        super(drawViewContext);
    }

    @Override
    public State getState() {
        return State.SHOW_EXERCISE_SIMPLE;
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        stencilPaint = createStencilPaint(linePaint, drawViewContext);

        DrawTextContext drawTextContext = new DrawTextContext(stencilPaint);
        drawTextContext.setSignPaddingX(DRAWING_PADDING_X);
        drawTextContext.setSignPaddingY(DRAWING_PADDING_Y);
        drawTextContext.setScale(DrawTextContext.Scale.NoScale);
        drawTextStencil = new DrawText(drawTextContext, drawViewContext.getSignsToDraw().get(0));
    }

    @Override
    public void process(Canvas c) {
        // The stencil is drawn before super.process, so the parent's overlay and tracing land on
        // top. It uses screen coordinates with the matrix reset, and restore brings the caller's
        // matrix back.
        c.save();
        c.setMatrix(null);
        Rect cb = c.getClipBounds();
        drawTextStencil.drawText(c, createDrawBounds(cb));
        c.restore();

        super.process(c);
    }

    @Override
    protected State getNextState() {
        return State.DRAWING_SIMPLE;
    }
}
