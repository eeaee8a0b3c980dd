/*
 * Shared drawing support for button painters: it builds the Paint objects subclasses draw with,
 * loads a button's SVG icon from assets and draws it inside a shrunken area. Each subclass's paint
 * calls this paint first, which creates the paints lazily on the first call from the stored
 * Resources and reuses them afterwards. The setters only change fields, so values that feed the
 * Paint objects count only if set before the first paint call.
 */
package eu.fenteno.mogulib2.ui.buttonbar;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import eu.fenteno.mogulib2.svg.SvgCanvasListener;
import eu.fenteno.mogulib2.ui.cmp.PaintInit;
import eu.fenteno.svglib.SvgReader;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Basic paint methods.
 *
 */
public abstract class BaseButtonPainter implements ButtonPainter, PaintInit {

    protected Resources resources;

    protected int backgroundColor = 0xa0669900;
    protected int bkgGradFromColor = 0xa0becaf8;
    protected int bkgGradToColor = 0xa08ea4f5;
    protected int borderColor = 0xffffffff;
    protected int faceColor = 0xffffffff;
    protected int facePressedColor = 0xff669900;
    protected float borderStrokeWidth = 2.0f;

    protected Paint backgroundPaint;
    protected Paint backgroundPaintPressed;
    protected Paint inactiveBkgPaint;
    protected Paint borderPaint;
    protected Paint borderPaintPressed;
    protected Paint facePaint;
    protected Paint facePaintPressed;
    protected Paint bkgGradient;

    /**
     * Keeps initPaints to a single run. It is never reset, so later setter calls do not rebuild
     * the paints.
     */
    protected boolean paintInitialized = false;

    public BaseButtonPainter(Resources resources) {
        this.resources = resources;
    }

    @Override
    public void paint(Canvas c, AssetManager assets, ButtonBarButton button, RectF bounds) {
        if (!paintInitialized) {
            initPaints(resources);
            paintInitialized = true;
        }
    }

    @Override
    public void initPaints(Resources resources) {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        // Copies antialiasing and fill style from backgroundPaint, then replaces only the color,
        // with alpha 155.
        backgroundPaintPressed = new Paint(backgroundPaint);
        backgroundPaintPressed.setARGB(155, 255, 255, 255);

        inactiveBkgPaint = new Paint(backgroundPaint);
        inactiveBkgPaint.setARGB(155, 153, 153, 153);

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The width is divided by display density, so a larger density gives a thinner stroke:
        // width 2 at density 2.0 becomes 1 pixel.
        borderPaint.setStrokeWidth(borderStrokeWidth / resources.getDisplayMetrics().density);
        borderPaint.setAntiAlias(true);

        borderPaintPressed = new Paint(borderPaint);
        borderPaintPressed.setARGB(255, 102, 153, 0);

        facePaint = new Paint();
        facePaint.setColor(faceColor);
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setStrokeWidth(3 / resources.getDisplayMetrics().density);
        facePaint.setAntiAlias(true);

        facePaintPressed = new Paint(facePaint);
        facePaintPressed.setColor(facePressedColor);

        // Gets no color or shader here; subclasses set one or the other before drawing with it.
        bkgGradient = new Paint();
        bkgGradient.setAntiAlias(true);
    }

    /**
     * Returns a new rectangle with the same centre, scaled by shrinkFactor on both axes. Example:
     * bounds (0,0,100,50) with 0.8 give half sizes 40 and 20 around centre (50,25), so the result
     * is (10,5,90,45).
     */
    protected RectF shrink(RectF bounds, float shrinkFactor) {
        float halfWidth = (bounds.width() * shrinkFactor / 2);
        float halfHeight = (bounds.height() * shrinkFactor / 2);

        RectF adjustedBounds = new RectF(bounds.centerX() - halfWidth, bounds.centerY() - halfHeight
                , bounds.centerX() + halfWidth, bounds.centerY() + halfHeight);
        return adjustedBounds;
    }

    protected void drawSvg(Canvas c, AssetManager assets, ButtonBarButton button, RectF bounds) {
        //Draw svg icon
        InputStream inputStream = null;
        try {
            // Icons are looked up as buttons/<svgName>.svg in assets. An IOException, including a
            // missing file, is printed and the icon is skipped.
            inputStream = assets.open("buttons/" + button.getSvgName() + ".svg");
            // The icon gets a face paint only when facePaint's color differs from 0xffffffff, with
            // the pressed variant for pressed buttons; otherwise null is passed. facePaint exists
            // only after initPaints, so paint must have run first.
            SvgCanvasListener svgListener = new SvgCanvasListener(c, shrink(bounds, 0.8f), facePaint.getColor() != 0xffffffff ? (button.isPressed() ? facePaintPressed : facePaint)
                    : null, null);
            SvgReader svgReader = new SvgReader(svgListener);
            svgReader.read(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void setBkgGradFromColor(int bkgGradFromColor) {
        this.bkgGradFromColor = bkgGradFromColor;
    }

    @Override
    public void setBkgGradToColor(int bkgGradToColor) {
        this.bkgGradToColor = bkgGradToColor;
    }

    @Override
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    @Override
    public void setFaceColor(int faceColor) {
        this.faceColor = faceColor;
    }

    @Override
    public void setBorderStrokeWidth(float borderStrokeWidth) {
        this.borderStrokeWidth = borderStrokeWidth;
    }

    @Override
    public void setFacePressedColor(int facePressedColor) {
        this.facePressedColor = facePressedColor;
    }
}
