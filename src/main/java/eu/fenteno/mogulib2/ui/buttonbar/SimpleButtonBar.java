package eu.fenteno.mogulib2.ui.buttonbar;

/**
 *
 * Button bar using a given button painter.
 *
 */
public class SimpleButtonBar extends ButtonBar<ButtonPainter> {

    /**
     * The given painter may be null; ButtonBar then draws nothing but still handles layout and
     * clicks.
     */
    public SimpleButtonBar(Layout layout, ButtonPainter buttonPainter) {
        super(layout);

        setButtonPainter(buttonPainter);
    }
}
