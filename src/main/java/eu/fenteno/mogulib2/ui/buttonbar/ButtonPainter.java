/*
 * The contract ButtonBar draws through: paint is called once per button on each onDraw with that
 * button's rectangle, and the setters supply colors and border width.
 */
package eu.fenteno.mogulib2.ui.buttonbar;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 *
 * Manage the look and style of the button.
 *
 */
public interface ButtonPainter {

    void paint(Canvas c, AssetManager assets, ButtonBarButton button, RectF bounds);

    void setBackgroundColor(int backgroundColor);

    void setBkgGradFromColor(int bkgGradFromColor);

    void setBkgGradToColor(int bkgGradToColor);

    void setBorderColor(int borderColor);

    void setFaceColor(int faceColor);

    void setBorderStrokeWidth(float borderStrokeWidth);

    void setFacePressedColor(int facePressedColor);
}
