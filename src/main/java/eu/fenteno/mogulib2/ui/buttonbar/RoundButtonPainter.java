/*
 * Paints a circle button in layers: a gradient ring slightly larger than the area, a fill chosen
 * by pressed or active state, a border, and the icon on top.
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
 * Circle button style.
 *
 */
public class RoundButtonPainter extends BaseButtonPainter {

    public RoundButtonPainter(Resources resources) {
        super(resources);

        bkgGradFromColor = 0xcc8ea0e2;
        bkgGradToColor = 0xccb6c8e2;
    }

    @Override
    public void paint(Canvas c, AssetManager assets, ButtonBarButton button, RectF bounds) {
        super.paint(c, assets, button, bounds);

        //Draw circle background
        bkgGradient.setShader(new RadialGradient(bounds.centerX(), bounds.centerY(),
                bounds.width() * 0.53f, bkgGradFromColor, bkgGradToColor, Shader.TileMode.REPEAT));

        // All radii come from the width only, which matches the square areas ButtonBar produces
        // when no bar bounds are set. At 0.53, a 100-wide area leaves a 3-pixel gradient rim
        // outside the fill of radius 50.
        c.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() * 0.53f, bkgGradient);

        c.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2
                , (button.isPressed() ? backgroundPaintPressed : (button.isActive() ? backgroundPaint : inactiveBkgPaint)));

        c.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2
                , (button.isPressed() ? borderPaintPressed : borderPaint));

        //Draw svg icon
        drawSvg(c, assets, button, bounds);
    }
}
