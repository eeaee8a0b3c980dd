/*
 * Button bar that creates its own RectButtonPainter from the given Resources, so buttons draw as
 * rounded rectangles.
 */
package eu.fenteno.mogulib2.ui.buttonbar;

import android.content.res.Resources;

/**
 *
 * Rectangle buttons used.
 *
 */
public class RectButtonBar extends ButtonBar<RectButtonPainter> {

    public RectButtonBar(Layout layout, Resources resources) {
        super(layout);

        setButtonPainter(new RectButtonPainter(resources));
    }
}
