/*
 * Paints each sign button in layers: the base background, a radial gradient disc, a state-coloured
 * note circle, then either a plain border or a progress arc, and finally the sign's shapes fitted
 * into the button. The arc's length and colour both come from the level's average success percent.
 * initPaints adjusts the inherited paints and builds the note paints that the arc uses. The static
 * helpers build the note paint array and pick one paint for a given percent. Every button passed
 * to paint must be a SignButton.
 */
package eu.fenteno.bookva3.components;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mogulib2.ui.buttonbar.BaseButtonPainter;
import eu.fenteno.mogulib2.ui.buttonbar.ButtonBarButton;
import eu.fenteno.mw.shapes.Sign;

/**
 * Sign button bar painter
 */
public class SignButtonPainter extends BaseButtonPainter {

    private static final String TAG = "SignButtonPainter";

    /**
     * RGB values without an alpha byte, which initNotePaints makes opaque by setting alpha 255
     * after setColor. The last two entries are equal, so the top two bands share one colour.
     */
    private static final int[] noteColors = {0xF2DDD0, 0xF2B996, 0xF28E52, 0xF28E52};
    private LevelProgress levelProgress;
    /**
     * Null until initPaints runs, and paint reads it only when a level progress is set.
     */
    private Paint[] notePaints;


    public SignButtonPainter(Resources resources) {
        super(resources);
    }

    /**
     * Paint button
     *
     * @param c        Canvas
     * @param assets
     * @param b        Current button
     * @param buttonBB Current button bar bounds
     */
    public void paint(Canvas c, AssetManager assets, ButtonBarButton b, RectF buttonBB) {

        //draw button background
        super.paint(c, assets, b, buttonBB);

        // TODO: optimize this (init shader to reuse them)
        this.bkgGradient.setShader(new RadialGradient(buttonBB.centerX(), buttonBB.centerY(), buttonBB.width() * 0.53f, 0xFFFFFFFF, 0xFFBBBBBB, Shader.TileMode.REPEAT));
        // The gradient radius is 0.53 of the width, slightly larger than the 0.5 note circle drawn
        // next, so a thin gradient ring shows around it.
        c.drawCircle(buttonBB.centerX(), buttonBB.centerY(), buttonBB.width() * 0.53f, this.bkgGradient);

        //draw note
        c.drawCircle(buttonBB.centerX(), buttonBB.centerY(), buttonBB.width() / 2, b.isPressed() ? this.backgroundPaintPressed : b.isActive() ? this.backgroundPaint : this.inactiveBkgPaint);
        // With no progress set, a full circle border is drawn, using the pressed border paint
        // while the button is pressed.
        if (levelProgress == null) {
            c.drawCircle(buttonBB.centerX(), buttonBB.centerY(), buttonBB.width() / 2, b.isPressed() ? this.borderPaintPressed : this.borderPaint);
        } else {
            // A square with side equal to the button width, centred vertically, so the arc follows
            // the note circle even when the button is taller than it is wide.
            RectF arcRect = new RectF(buttonBB.left, buttonBB.centerY() - (buttonBB.width() / 2), buttonBB.right, buttonBB.centerY() + (buttonBB.width() / 2));
            // Starts at 270 degrees (the top) and sweeps in proportion to the percent; for
            // example, 50 percent gives a 180 degree half circle.
            c.drawArc(arcRect, 270f, 360f * (levelProgress.getAvgSuccessPercent() * 0.01f), false, getNotePaint(this.notePaints, levelProgress));
        }

        //draw sign icon
        Paint paint = b.isPressed() ? this.facePaintPressed : this.facePaint;
        // Any button that is not a SignButton throws ClassCastException here.
        Sign sign = ((SignButton) b).getSign();
        float h2WRatio = sign.getH2WRatio();
        // The transformation fits the sign's shapes into the button bounds, using its
        // height-to-width ratio.
        Matrix m = SignDrawUtils.getSignTransformationMatrix(buttonBB, 0.2f, h2WRatio);

        //start drawing, seize canvas
        c.save();
        //apply transformation
        c.setMatrix(m);
        //draw shapes
        SignDrawUtils.drawShapes(sign.getShapeList(), c, paint);
        //end drawing, restore original canvas
        c.restore();

    }

    /**
     * Init paints
     */
    public void initPaints(Resources resources) {
        // init base paints
        super.initPaints(resources);

        // modify backgound paint to be semitransparent
        this.backgroundPaint.setARGB(155, 0, 0, 153);

        // define face paint
        this.facePaint.setStrokeWidth(0.3f / resources.getDisplayMetrics().density);
        // The pressed face paint copies the width and the round cap, so pressed shapes keep the
        // same stroke.
        this.facePaint.setStrokeCap(Paint.Cap.ROUND);
        this.facePaintPressed.setStrokeWidth(this.facePaint.getStrokeWidth());
        this.facePaintPressed.setStrokeCap(Paint.Cap.ROUND);

        // Note strokes are 1 divided by the display density, so on a density of 2 the width is
        // 0.5.
        this.notePaints = initNotePaints(1 / resources.getDisplayMetrics().density);
    }

    /**
     * Init note paints
     *
     * @param strokeWidth
     * @return note paint
     */
    public static Paint[] initNotePaints(float strokeWidth) {

        // One stroke paint for each colour in noteColors.
        Paint[] result = new Paint[noteColors.length];

        for (int i = 0; i < noteColors.length; i++) {
            result[i] = new Paint();
            result[i].setColor(noteColors[i]);
            result[i].setAlpha(255);
            result[i].setStyle(Paint.Style.STROKE);
            result[i].setStrokeWidth(strokeWidth);
            result[i].setAntiAlias(true);
            result[i].setStyle(Paint.Style.STROKE);
            result[i].setStrokeCap(Paint.Cap.ROUND);
        }

        return result;
    }

    /**
     * Get note paint
     *
     * @param notePaints
     * @param levelProgress
     * @return note paint
     */
    public static Paint getNotePaint(Paint[] notePaints, LevelProgress levelProgress) {

        // Integer maths maps the percent to a band: 30 percent gives 30*4/100 = 1, and 100 percent
        // gives 4, which min clamps to the last index, 3.
        int index = Math.min(notePaints.length - 1, (levelProgress.getAvgSuccessPercent() * notePaints.length / 100));

        return notePaints[index];
    }

    /**
     * Set level progress
     *
     * @param levelProgress
     */
    public void setLevelProgress(LevelProgress levelProgress) {
        // Setting null goes back to drawing the plain border.
        this.levelProgress = levelProgress;
    }

}
