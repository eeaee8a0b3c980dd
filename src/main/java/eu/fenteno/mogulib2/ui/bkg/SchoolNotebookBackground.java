/*
 * Draws a square grid of evenly spaced vertical and horizontal lines across the given bounds,
 * using one paint set up by initPaints, which must run first.
 */
package eu.fenteno.mogulib2.ui.bkg;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Paints a school notebook background.
 */
public class SchoolNotebookBackground implements DrawPaintBackground {

    private Paint linePaint;
    private int lineDistancePx = 30;

    @Override
    public void drawBackground(Canvas c, RectF drawPaintBounds) {
        // draw grid lines
        for (float x = drawPaintBounds.left + lineDistancePx;
             x < drawPaintBounds.right; x += lineDistancePx) {
            // Lines start one distance in from the left edge and stop strictly before the right
            // edge. For example, width 100 with distance 30 gives x at left+30, left+60 and
            // left+90.
            c.drawLine(x, drawPaintBounds.top, x, drawPaintBounds.bottom, linePaint);
        }

        for (float y = drawPaintBounds.top + lineDistancePx;
             y < drawPaintBounds.bottom; y += lineDistancePx) {
            c.drawLine(drawPaintBounds.left, y, drawPaintBounds.right, y, linePaint);
        }
    }

    @Override
    public void initPaints(Resources res) {
        linePaint = new Paint();
        linePaint.setARGB(255, 204, 170, 170);
        linePaint.setStyle(Paint.Style.STROKE);
        // Stroke width is two pixels divided by density.
        linePaint.setStrokeWidth(2f / res.getDisplayMetrics().density);
        linePaint.setAntiAlias(true);
    }

    /**
     * Sets the line distance in pixels.
     *
     * @param lineDistancePx line distance in pixels
     */
    @SuppressWarnings("unused")
    public void setLineDistancePx(int lineDistancePx) {
        // Takes effect on the next drawBackground call.
        this.lineDistancePx = lineDistancePx;
    }
}
