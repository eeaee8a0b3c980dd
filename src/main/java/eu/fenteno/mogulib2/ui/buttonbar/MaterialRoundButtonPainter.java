/*
 * Draws a round button as one radial-gradient disc slightly wider than its area, followed by the
 * icon. Pressed state shows only through the icon paint.
 */
package eu.fenteno.mogulib2.ui.buttonbar;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 *
 * Paint for material buttons.
 *
 */
public class MaterialRoundButtonPainter extends BaseButtonPainter {

    public MaterialRoundButtonPainter(Resources resources) {
        super(resources);

        // These are set in the constructor, so later setter calls still win, because the shader is
        // rebuilt from these fields on every paint.
        bkgGradFromColor = 0xa0aaaaaa;
        bkgGradToColor = 0xa0666666;
    }

    @Override
    public void paint(Canvas c, AssetManager assets, ButtonBarButton button, RectF bounds) {
        super.paint(c, assets, button, bounds);

        float radius = bounds.width() * 0.55f;

        PointF shadeCenter = new PointF(bounds.right, bounds.bottom);
        // The gradient is centred on the area's bottom-right corner with radius 2 * 0.55 * width,
        // for example 110 for a 100-wide area.
        bkgGradient.setShader(new RadialGradient(shadeCenter.x, shadeCenter.y, radius*2,
                bkgGradFromColor, bkgGradToColor, Shader.TileMode.REPEAT));

        c.drawCircle(bounds.centerX(), bounds.centerY(), radius, bkgGradient);

        drawSvg(c, assets, button, bounds);
    }
}
