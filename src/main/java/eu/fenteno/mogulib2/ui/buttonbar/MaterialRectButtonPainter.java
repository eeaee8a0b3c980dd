/*
 * Draws a material-style rounded rectangle: a solid offset shadow, then a background fill chosen
 * by pressed and active state, then the icon.
 */
package eu.fenteno.mogulib2.ui.buttonbar;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 *
 * Paint for material buttons.
 *
 */
public class MaterialRectButtonPainter extends BaseButtonPainter {

    public MaterialRectButtonPainter(Resources resources) {
        super(resources);
    }

    @Override
    public void initPaints(Resources resources) {
        // Runs after super, so at the first paint it overrides the gradient colors and replaces
        // any values set through the setBkgGrad setters. bkgGradient becomes a plain color with no
        // shader.
        super.initPaints(resources);

        bkgGradFromColor = 0xa0666666;
        bkgGradToColor = 0xa0aaaaaa;

        bkgGradient.setColor(bkgGradToColor);
    }

    @Override
    public void paint(Canvas c, AssetManager assets, ButtonBarButton button, RectF bounds) {
        super.paint(c, assets, button, bounds);

        float minDim = Math.min(bounds.height(), bounds.width());
        // The shadow reaches 2.5% of the smaller side up and left and 10% down and right. A 100x80
        // area gives offsets of 2 and 8 and a corner radius of 16.
        float offSetTopLeft = minDim * 0.025f;
        float offSetBottomRight = minDim * 0.1f;

        RectF shadeRect = new RectF(bounds.centerX() - bounds.width() / 2 - offSetTopLeft, bounds.centerY() - bounds.height() / 2 - offSetTopLeft,
                bounds.centerX() + bounds.width() / 2 + offSetBottomRight, bounds.centerY() + bounds.height() / 2 + offSetBottomRight);

        c.drawRoundRect(shadeRect, 0.2f * minDim, 0.2f * minDim, bkgGradient);

        c.drawRoundRect(bounds, minDim * 0.2f, minDim * 0.2f, (button.isPressed() ? backgroundPaintPressed
                : (button.isActive() ? backgroundPaint : inactiveBkgPaint)));

        drawSvg(c, assets, button, bounds);
    }
}
