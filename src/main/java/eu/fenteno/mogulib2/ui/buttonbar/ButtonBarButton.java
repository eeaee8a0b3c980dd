/*
 * Per-button state shared by the bar and the painters: the icon name, which BaseButtonPainter
 * loads as buttons/<svgName>.svg, an optional click listener, a BIG or LITTLE size that sets the
 * button's radius in ButtonBar, and the active and pressed flags.
 */
package eu.fenteno.mogulib2.ui.buttonbar;

/**
 *
 * Stores all information about the button.
 *
 */
public class ButtonBarButton {

    private ButtonClickListener listener;
    private String svgName;
    private ButtonSize buttonSize = ButtonSize.BIG;

    private boolean active = true;
    /**
     * ButtonBar writes this on each draw and on release; painters read it to choose their pressed
     * paints.
     */
    private boolean pressed = false;

    public ButtonBarButton(String svgName) {
        this.svgName = svgName;
    }

    public void setListener(ButtonClickListener listener) {
        this.listener = listener;
    }

    public String getSvgName() {
        return svgName;
    }

    public ButtonClickListener getListener() {
        return listener;
    }

    public void setButtonSize(ButtonSize buttonSize) {
        this.buttonSize = buttonSize;
    }

    public ButtonSize getButtonSize() {
        return buttonSize;
    }

    public enum ButtonSize {
        BIG, LITTLE
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
