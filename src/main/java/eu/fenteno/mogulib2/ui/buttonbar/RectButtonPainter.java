/*
 * Paints a rounded rectangle filled with a centred radial gradient, then the icon, then the border
 * on top of the icon.
 */
package eu.fenteno.mogulib2.ui.buttonbar;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 *
 * Rect button style.
 *
 */
public class RectButtonPainter extends BaseButtonPainter {

    public RectButtonPainter(Resources resources) {
        super(resources);
    }

    @Override
    public void paint(Canvas c, AssetManager assets, ButtonBarButton button, RectF bounds) {
        super.paint(c, assets, button, bounds);

        // The gradient radius is half the width plus half the height, so an 80x40 area gives 60.
        float gradientRadius = (float) (bounds.width() * 0.5 + bounds.height() / 2);

        //Draw background
        bkgGradient.setShader(new RadialGradient(bounds.centerX(), bounds.centerY(),
                gradientRadius, bkgGradFromColor, bkgGradToColor, Shader.TileMode.REPEAT));

        // The corner radius follows the width only: 0.07 * 80 = 5.6.
        float rx = bounds.width() * 0.07f;
        c.drawRoundRect(bounds, rx, rx, bkgGradient);

        //Draw svg icon
        drawSvg(c, assets, button, bounds);

        //Draw border
        c.drawRoundRect(bounds, rx, rx, borderPaint);
    }
}
