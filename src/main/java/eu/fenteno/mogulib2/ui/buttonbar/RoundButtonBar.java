/*
 * Button bar that creates its own RoundButtonPainter from the given Resources, so buttons draw as
 * layered circles.
 */
package eu.fenteno.mogulib2.ui.buttonbar;

import android.content.res.Resources;

/**
 *
 * Round buttons bar.
 *
 */
public class RoundButtonBar extends ButtonBar<RoundButtonPainter> {

    public RoundButtonBar(Layout layout, Resources resources) {
        super(layout);

        setButtonPainter(new RoundButtonPainter(resources));
    }
}
