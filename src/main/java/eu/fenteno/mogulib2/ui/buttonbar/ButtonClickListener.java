package eu.fenteno.mogulib2.ui.buttonbar;

/**
 *
 * Notifies about the button clicks.
 *
 */
public interface ButtonClickListener {

    /**
     * Called from ButtonBar.onDraw, on the drawing thread, once per frame while the button is
     * pressed.
     */
    void onClick();
}
