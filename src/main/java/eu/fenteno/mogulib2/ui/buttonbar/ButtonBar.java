/*
 * Lays out a row or column of buttons inside a bar, hands each button's area to a painter, and
 * turns a stored touch point into pressed state and click callbacks. onTouch stores a point. Each
 * onDraw recomputes the bar and button rectangles, presses any active button that contains the
 * point, fires its listener and paints it. onRelease clears the point and all pressed flags. At
 * least one button must be added before drawing, since the area calculation reads the first
 * button.
 */
package eu.fenteno.mogulib2.ui.buttonbar;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Contains actual button bar data.
 *
 */
public abstract class ButtonBar<BP extends ButtonPainter> {
    private static final String TAG = "ButtonBar";
    private static final int BORDER_IN_PERCENT = 10;

    private Layout layout;
    private RelativeLayout relativeLayout = RelativeLayout.MIDDLE;

    /**
     * This value is a fraction and is multiplied directly: 0.15 makes the bar 15% of the canvas
     * across its thin side. borderInPercent is a percentage and is divided by 100.
     */
    private float barAreaInPercent = 0.15f;
    private float borderInPercent = BORDER_IN_PERCENT;

    private List<ButtonBarButton> buttons = new ArrayList<>(2);

    /**
     * Set by onTouch and cleared by onRelease. While it is non-null, every onDraw tests it against
     * the button areas.
     */
    private PointF touchPoint;
    private Paint backgroundPaint;
    private BP buttonPainter;
    private RectF barBounds;

    public ButtonBar(Layout layout) {
        this.layout = layout;

        backgroundPaint = new Paint();
        backgroundPaint.setARGB(255, 255, 255, 255);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    public void addButton(ButtonBarButton button) {
        buttons.add(button);
    }

    public void removeButtons() {
        buttons.clear();
    }

    public CompositeButtonArea onDraw(Canvas c, AssetManager assets) {
        RectF bounds;
        if (barBounds != null) {
            bounds = barBounds;
        }
        else {
            bounds = calculateBounds(c);
        }

        //Draw each button
        RectF[] buttonAreas = calculateButtonAreas(bounds);

        boolean atLeastOneButtonClicked = false;

        for (int i = 0; i < buttonAreas.length; i++) {
            RectF buttonArea = buttonAreas[i];

            // Only active buttons become pressed, so an inactive button under the touch point is
            // painted unpressed and gets no callback.
            boolean userClick = (touchPoint != null && buttonArea.contains(touchPoint.x, touchPoint.y));

            ButtonBarButton button = buttons.get(i);
            button.setPressed(button.isActive() && userClick);

            // The listener fires on every onDraw while the touch point stays inside the button,
            // not once per touch.
            if (button.isPressed() && button.getListener() != null) {
                button.getListener().onClick();
            }

            if (buttonPainter != null) {
                buttonPainter.paint(c, assets, button, buttonArea);
            }

            if (atLeastOneButtonClicked || userClick) {
                atLeastOneButtonClicked = true;
            }
        }

        // The result spans from the first area's left and top to the last area's right and bottom.
        // It also carries the per-button rectangles, indexed like the button list.
        CompositeButtonArea realBounds = new CompositeButtonArea(buttonAreas[0].left, buttonAreas[0].top
                , buttonAreas[buttonAreas.length - 1].right, buttonAreas[buttonAreas.length - 1].bottom);

        realBounds.setSingleButtonAreas(buttonAreas);

        return realBounds;
    }

    public void onTouch(PointF pointF) {
        this.touchPoint = pointF;
    }

    public void onRelease() {
        touchPoint = null;
        for (ButtonBarButton button : buttons) {
            button.setPressed(false);
        }
    }

    /**
     * The bar spans the whole canvas along one axis and barAreaInPercent of it across the other.
     * Example: SOUTH on a 1000x2000 canvas gives height 300 and top 1700, so the bar is
     * (0,1700,1000,2000).
     */
    private RectF calculateBounds(Canvas c) {
        float width = layout == Layout.EAST || layout == Layout.WEST ? c.getWidth() * barAreaInPercent : c.getWidth();
        float height = layout == Layout.NORTH || layout == Layout.SOUTH ? c.getHeight() * barAreaInPercent : c.getHeight();

        float left = 0;
        if (layout == Layout.WEST) {
            left = c.getWidth() - width;
        }

        float top = 0;
        if (layout == Layout.SOUTH) {
            top = c.getHeight() - height;
        }

        return new RectF(left, top, left + width, top + height);
    }

    private RectF[] calculateButtonAreas(RectF bounds) {
        // Removes the border share before sizing the buttons: with 10, a 1000x150 bar gives
        // 900x135.
        float width = bounds.width() * (100f - borderInPercent) / 100.0f;
        float height = bounds.height() * (100f - borderInPercent) / 100.0f;

        float w = width;
        float h = height;

        // Horizontal bars split the width among the buttons and vertical bars split the height, so
        // 900 over 3 buttons gives w = 300.
        if (layout == Layout.NORTH || layout == Layout.SOUTH) {
            w = width / buttons.size();
        }
        else {
            h = height / buttons.size();
        }

        float buttonRadiusX;
        float buttonRadiusY;
        // Without setBarBounds the buttons are circles of radius min(w,h)/2, here min(300,135)/2 =
        // 67.5. With explicit bounds, the X and Y radii follow w and h separately.
        if (barBounds == null) {
            buttonRadiusX = Math.min(w, h) / 2;
            buttonRadiusY = buttonRadiusX;
        }
        else {
            buttonRadiusX = w / 2;
            buttonRadiusY = h / 2;
        }
        // LITTLE buttons use 75% of the radius, so 67.5 becomes 50.625.
        float buttonRadiusSmallX = buttonRadiusX * 0.75f;
        float buttonRadiusSmallY = buttonRadiusY * 0.75f;
        // The number of slots the first centre sits from the middle: 1 for three buttons, 1.5 for
        // four.
        float buttonHalf = (buttons.size() - 1) / 2f;

        // The gap between neighbouring buttons is a third of the X radius in both orientations.
        float buttonPadding = buttonRadiusX / 3;

        PointF firstButtonCenter;
        if (layout == Layout.NORTH || layout == Layout.SOUTH) {
            switch (relativeLayout) {
                case RIGHTBOTTOM:
                    firstButtonCenter = new PointF(bounds.right - buttonPadding - buttonRadiusX, bounds.top + bounds.height() / 2);
                    break;
                case LEFTTOP:
                    firstButtonCenter = new PointF(bounds.left + buttonPadding + buttonRadiusX, bounds.top + bounds.height() / 2);
                    break;
                default:
                    // Centres the group. For a bar 1000 wide from left 0, with radius 67.5 and
                    // padding 22.5, the first centre is 500 - 157.5 * 1 = 342.5, and the next two
                    // are 500 and 657.5.
                    firstButtonCenter = new PointF(bounds.left + bounds.width() / 2 - (2 * buttonRadiusX + buttonPadding) * buttonHalf, bounds.top + bounds.height() / 2);
            }
        }
        else {
            switch (relativeLayout) {
                case RIGHTBOTTOM:
                    // In vertical bars every anchor uses x = bounds.left + w / 2; only y depends
                    // on relativeLayout.
                    firstButtonCenter = new PointF(bounds.left + w / 2, bounds.bottom - buttonPadding - buttonRadiusY);
                    break;
                case LEFTTOP:
                    firstButtonCenter = new PointF(bounds.left + w / 2, bounds.top + buttonPadding + buttonRadiusY);
                    break;
                default:
                    firstButtonCenter = new PointF(bounds.left + w / 2, bounds.top + bounds.height() / 2 - (2 * buttonRadiusY + buttonPadding) * buttonHalf);
            }
        }

        RectF[] result = new RectF[buttons.size()];

        // RIGHTBOTTOM places buttons from the last one backwards. List order still runs left to
        // right or top to bottom, while the last button sits against the far edge.
        int startI = relativeLayout == RelativeLayout.RIGHTBOTTOM ? buttons.size() - 1 : 0;
        int stepI = relativeLayout == RelativeLayout.RIGHTBOTTOM ? -1 : 1;

        float bRX = buttons.get(startI).getButtonSize() == ButtonBarButton.ButtonSize.LITTLE ? buttonRadiusSmallX : buttonRadiusX;
        float bRY = buttons.get(startI).getButtonSize() == ButtonBarButton.ButtonSize.LITTLE ? buttonRadiusSmallY : buttonRadiusY;

        result[startI] = new RectF(firstButtonCenter.x - bRX, firstButtonCenter.y - bRY
                , firstButtonCenter.x + bRX, firstButtonCenter.y + bRY);

        float radiusAlongBar;
        float smallRadiusAlongBar;
        if (layout == Layout.NORTH || layout == Layout.SOUTH) {
            radiusAlongBar = buttonRadiusX;
            smallRadiusAlongBar = buttonRadiusSmallX;
        }
        else {
            radiusAlongBar = buttonRadiusY;
            smallRadiusAlongBar = buttonRadiusSmallY;
        }

        // Each next centre is the previous centre moved along the bar by the previous radius, the
        // current radius and the padding, and the move is negated when stepping backwards. Two BIG
        // buttons of radius 67.5 are 157.5 apart; a BIG then a LITTLE button are 140.625 apart.
        for (int i = startI+stepI; i < buttons.size() && i >= 0; i += stepI) {
            ButtonBarButton button = buttons.get(i);
            float currentRadius = button.getButtonSize() == ButtonBarButton.ButtonSize.LITTLE ? smallRadiusAlongBar : radiusAlongBar;
            // distance between the centers of the previous and the current button
            float step = (buttons.get(i-stepI).getButtonSize() == ButtonBarButton.ButtonSize.LITTLE ? smallRadiusAlongBar : radiusAlongBar)
                    + currentRadius + buttonPadding;

            float wStep = 0;
            float hStep = 0;
            if (layout == Layout.NORTH || layout == Layout.SOUTH) {
                wStep = step*stepI;
            }
            else {
                hStep = step*stepI;
            }

            // Following buttons take the radii of their size, as the first button does.
            float rX = button.getButtonSize() == ButtonBarButton.ButtonSize.LITTLE ? buttonRadiusSmallX : buttonRadiusX;
            float rY = button.getButtonSize() == ButtonBarButton.ButtonSize.LITTLE ? buttonRadiusSmallY : buttonRadiusY;
            result[i] = new RectF(result[i-stepI].centerX() + wStep - rX
                    , result[i-stepI].centerY() + hStep - rY
                    , result[i-stepI].centerX() + wStep + rX
                    , result[i-stepI].centerY() + hStep + rY);
        }

        return result;
    }

    public void setBarAreaInPercent(float barAreaInPercent) {
        this.barAreaInPercent = barAreaInPercent;
    }

    public void setButtonPainter(BP buttonPainter) {
        this.buttonPainter = buttonPainter;
    }

    public BP getButtonPainter() {
        return buttonPainter;
    }

    public void setRelativeLayout(RelativeLayout relativeLayout) {
        this.relativeLayout = relativeLayout;
    }

    /**
     * Once set, onDraw skips calculateBounds and the area calculation switches to separate X and Y
     * radii. Passing null returns to canvas-derived bounds.
     */
    public void setBarBounds(RectF barBounds) {
        this.barBounds = barBounds;
    }

    public void setBorderInPercent(float borderInPercent) {
        this.borderInPercent = borderInPercent;
    }

    public enum Layout {
        NORTH, EAST, SOUTH, WEST
    }

    public enum RelativeLayout {
        LEFTTOP, MIDDLE, RIGHTBOTTOM
    }

    public static class CompositeButtonArea extends RectF {

        private RectF[] singleButtonAreas;

        public CompositeButtonArea(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }

        public RectF[] getSingleButtonAreas() {
            return singleButtonAreas;
        }

        public void setSingleButtonAreas(RectF[] singleButtonAreas) {
            this.singleButtonAreas = singleButtonAreas;
        }
    }
}
