/*
 * Draws two families of diagonal 45° line groups in red and blue across a card back. One pass
 * steps along the top edge and one along the left edge. initPaints must run before drawBackground,
 * because drawing reads the thin paints and their stroke width.
 */
package eu.fenteno.mogulib2.ui.bkg;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the background of a card backside (not the front side).
 */
public class CardBacksideBackground implements DrawPaintBackground {

    private int lineDistancePx = 30;
    private int countLines = 4;

    private Paint redThinPaint;
    private Paint redThickPaint;

    private Paint blueThinPaint;
    private Paint blueThickPaint;

    @Override
    public void drawBackground(Canvas c, RectF drawPaintBounds) {

        // draw red and blue lines
        c.save();

        // The clip, saved before and restored at the end, keeps diagonals that run past the bottom
        // or left edge inside the bounds without changing the caller's canvas state.
        c.clipRect(drawPaintBounds);

        // distance step between lines is twice the thin stroke width
        float lineDistance2 = 2 * redThinPaint.getStrokeWidth();

        // Each group adds the cumulative step i * lineDistance2 for i = 0..3, so with step d its
        // lines sit at offsets 0, d, 3d and 6d from where the group began.
        float start = drawPaintBounds.left;

        while (start < drawPaintBounds.right) {

            for (int i = 0; i < countLines && start < drawPaintBounds.right; i++) {
                start += i * lineDistance2;
                // Each red line runs at 45° from the top edge down to the right edge, reaching it
                // at a depth equal to its distance from that edge.
                c.drawLine(start, drawPaintBounds.top, drawPaintBounds.right,
                        drawPaintBounds.top + (drawPaintBounds.right - start), redThinPaint);
            }

            // This gap of 3 * lineDistance2 separates a red group from the next blue group and
            // also guarantees the outer loop advances.
            start += 3 * lineDistance2;

            for (int i = 0; i < countLines && start < drawPaintBounds.right; i++) {
                start += i * lineDistance2;
                // Each blue line runs at 45° from the top edge down to the left edge, mirroring
                // the red ones.
                c.drawLine(start, drawPaintBounds.top, drawPaintBounds.left,
                        drawPaintBounds.top + (start - drawPaintBounds.left), blueThinPaint);
            }
        }

        // The second pass walks down the left edge: red lines go up-right to the top edge and blue
        // lines go down-right to the bottom edge.
        start = drawPaintBounds.top;

        while (start < drawPaintBounds.bottom) {

            for (int i = 0; i < countLines && start < drawPaintBounds.bottom; i++) {
                start += i * lineDistance2;
                c.drawLine(drawPaintBounds.left, start, drawPaintBounds.left
                        + (start - drawPaintBounds.top), drawPaintBounds.top, redThinPaint);
            }

            start += 3 * lineDistance2;

            for (int i = 0; i < countLines && start < drawPaintBounds.bottom; i++) {
                start += i * lineDistance2;
                c.drawLine(drawPaintBounds.left, start, drawPaintBounds.left
                        + (drawPaintBounds.bottom - start), drawPaintBounds.bottom, blueThinPaint);
            }
        }

        c.restore();
    }

    @Override
    public void initPaints(Resources res) {
        redThinPaint = new Paint();
        redThinPaint.setARGB(255, 165, 16, 12);
        redThinPaint.setStyle(Paint.Style.STROKE);
        // One pixel divided by density makes the thin stroke shrink on denser screens. For
        // example, density 2 gives a width of 0.5 and a line step of 1.0.
        redThinPaint.setStrokeWidth(1f / res.getDisplayMetrics().density);
        redThinPaint.setAntiAlias(true);

        redThickPaint = new Paint(redThinPaint);
        redThickPaint.setStrokeWidth(2 * redThinPaint.getStrokeWidth());

        blueThinPaint = new Paint(redThinPaint);
        blueThinPaint.setARGB(255, 1, 80, 121);

        blueThickPaint = new Paint(blueThinPaint);
        blueThickPaint.setStrokeWidth(2 * blueThinPaint.getStrokeWidth());
    }
}
