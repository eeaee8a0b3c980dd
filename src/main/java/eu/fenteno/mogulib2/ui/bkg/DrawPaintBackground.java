package eu.fenteno.mogulib2.ui.bkg;

import android.graphics.Canvas;
import android.graphics.RectF;

import eu.fenteno.mogulib2.ui.cmp.PaintInit;

/**
 * Painter of the background of a DrawPaint.
 */
public interface DrawPaintBackground extends PaintInit{

    /**
     * Draws the background in the given bounds.
     *
     * @param c               canvas to draw on
     * @param drawPaintBounds bounds of the drawing area
     */
    void drawBackground(Canvas c, RectF drawPaintBounds);
}
