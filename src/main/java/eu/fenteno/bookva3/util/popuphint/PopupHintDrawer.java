/*
 * Draws a help hint on a canvas. It is a translucent gray rounded box holding white text, centred
 * horizontally and placed above or below a chosen corner of a button, with a triangle joining the
 * box edge to that corner. initPaints must run before showPopupHelp, since every paint used when
 * drawing is created there. The text comes from the string resource of the given PopupHelp.
 */
package eu.fenteno.bookva3.util.popuphint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import eu.fenteno.mogulib2.util.Log;

public class PopupHintDrawer {
    private static final String TAG = PopupHintDrawer.class.getSimpleName();
    private Paint popupHelpTextPaint;
    private Paint popupHelpBkgPaint;
    private Paint popupHelpOuter;
    private Paint popupHelpGrayOuter;

    private boolean verticalHint = true;

    /**
     * White centred text at 40 px, a gray fill with alpha 0xC8, and white and gray stroke paints
     * of equal width.
     */
    public void initPaints(View parentView) {
        popupHelpTextPaint = new Paint();
        popupHelpTextPaint.setAntiAlias(true);
        popupHelpTextPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        popupHelpTextPaint.setTextAlign(Paint.Align.CENTER);
        popupHelpTextPaint.setStyle(Paint.Style.FILL);
        popupHelpTextPaint.setTextSize(40f);
        popupHelpTextPaint.setLinearText(false);

        popupHelpBkgPaint = new Paint();
        popupHelpBkgPaint.setAntiAlias(true);
        popupHelpBkgPaint.setARGB(0xC8, 0xA0, 0xA0, 0xA0);
        popupHelpBkgPaint.setStyle(Paint.Style.FILL);

        popupHelpOuter = new Paint();
        popupHelpOuter.setAntiAlias(true);
        popupHelpOuter.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        popupHelpOuter.setStyle(Paint.Style.STROKE);
        DisplayMetrics metrics = parentView.getResources().getDisplayMetrics();
        // The stroke width is 5 divided by the screen density, for example 2.5 px at density 2.0.
        float metricsStrokeWidth = 5f / metrics.density;
        popupHelpOuter.setStrokeWidth(metricsStrokeWidth);

        // The copy keeps the stroke style and width, and only the colour changes to opaque gray.
        popupHelpGrayOuter = new Paint(popupHelpOuter);
        popupHelpGrayOuter.setARGB(0xFF, 0xA0, 0xA0, 0xA0);
    }

    public void showPopupHelp(Canvas c, Context context, PopupHintHelper.PopupHelp popupHelp, RectF buttonArea) {
        String text = context.getResources().getString(popupHelp.resourceId);
        float[] cDimension = {c.getWidth(), c.getHeight(), 0,0};

        Log.d(TAG, "buttonArea: " + buttonArea.toShortString() +
                ", canvas width: " + c.getWidth() + " , canvas height: " + c.getHeight());
        // The box is 1.2 times the text width and twice the text size tall, so 80 px for a 40 px
        // font.
        float rectWidth = popupHelpTextPaint.measureText(text) * 1.2f;
        float rectHeight = (popupHelpTextPaint.getTextSize()) * 2f;

        PointF buttonPoint;
        // Each hint anchors to a different point of its button. The restart hint uses the top
        // centre, the done hint the top-left corner, and the sign hint the bottom-right corner.
        switch (popupHelp){
            case RESTART_BUTTON: buttonPoint = new PointF(buttonArea.centerX(), buttonArea.top); break;
            case DONE_BUTTON: buttonPoint = new PointF(buttonArea.left, buttonArea.top); break;
            case SIGN_BUTTON: buttonPoint = new PointF(buttonArea.right, buttonArea.bottom); break;
            default: buttonPoint = new PointF(0,0);
        }

        RectF hintRect;
        // An anchor in the upper half places the box below it and any other anchor places it
        // above, each leaving a one-box-height gap. For example, with a 1000 px canvas, an 80 px
        // box and an anchor at y 900, the box spans 740 to 820.
        if (buttonPoint.y < cDimension[1]/2){
            hintRect = new RectF(c.getWidth()/2 - rectWidth/2f, buttonPoint.y + rectHeight, c.getWidth()/2 + rectWidth/2f, buttonPoint.y + 2f*rectHeight);
        }else{
            hintRect = new RectF(c.getWidth()/2 - rectWidth/2f, buttonPoint.y - 2f*rectHeight, c.getWidth()/2 + rectWidth/2f, buttonPoint.y - rectHeight);
        }

        PointF point1;
        PointF point2;

        if (!verticalHint){
            float left;
            if (buttonPoint.x < hintRect.left){
                left = hintRect.left;
            }else{
                left = hintRect.right;
            }
            float arrowBase = hintRect.height() / 10f;
            point1 = new PointF(left, hintRect.top + arrowBase);
            point2 = new PointF(left, hintRect.bottom - arrowBase);
        }else{
            // The arrow's base sits on the box edge that faces the anchor and spans plus or minus
            // a tenth of the box width around the centre. A 300 px box gives a 60 px base.
            float top;
            if (buttonPoint.y < hintRect.top){
                top = hintRect.top;
            }else{
                top = hintRect.bottom;
            }
            float arrowBase = hintRect.width() / 10f;
            point1 = new PointF(hintRect.centerX() - arrowBase, top);
            point2 = new PointF(hintRect.centerX() + arrowBase, top);
        }
        Log.d(TAG,"hintRect: " + hintRect);

        // The corner radius is a fifth of the box height, so 16 px for an 80 px box.
        float radius = hintRect.height()/5f;
        c.drawRoundRect(hintRect, radius, radius, popupHelpBkgPaint);
        c.drawRoundRect(hintRect, radius, radius, popupHelpOuter);
        // Repaints the white border between the two base points in gray, so there is no white line
        // where the arrow meets the box.
        c.drawLine(point1.x, point1.y, point2.x, point2.y, popupHelpGrayOuter);

        // The triangle from the anchor to the two base points is filled with the box colour.
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(buttonPoint.x, buttonPoint.y);
        path.lineTo(point1.x, point1.y);
        path.lineTo(point2.x, point2.y);
        path.lineTo(buttonPoint.x, buttonPoint.y);
        path.close();
        c.drawPath(path, popupHelpBkgPaint);

        // The open path strokes only the two slanted sides in white and leaves the base unstroked.
        Path path1 = new Path();
        path1.setFillType(Path.FillType.EVEN_ODD);
        path1.moveTo(point1.x, point1.y);
        path1.lineTo(buttonPoint.x, buttonPoint.y);
        path1.lineTo(point2.x, point2.y);
        c.drawPath(path1, popupHelpOuter);

        // Shifting the baseline down by half the text size roughly centres the text vertically in
        // the box.
        c.drawText(text, hintRect.centerX(), hintRect.centerY() + popupHelpTextPaint.getTextSize()/2f, popupHelpTextPaint);
    }
}
