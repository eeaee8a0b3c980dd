package eu.fenteno.bookva3.components;

import eu.fenteno.mogulib2.ui.buttonbar.ButtonBar;

/**
 * Library button bar with only its layout constructor.
 */
public class DrawHeaderBar extends ButtonBar {

    public DrawHeaderBar(Layout layout) {
        super(layout);
    }

}
