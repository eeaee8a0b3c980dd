/*
 * Button bar whose buttons are drawn by a SignButtonPainter made from the given resources. Its
 * level progress setter forwards to that painter, which then draws a progress arc instead of a
 * plain border.
 */
package eu.fenteno.bookva3.components;

import android.content.res.Resources;

import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.mogulib2.ui.buttonbar.ButtonBar;

public class SignButtonBar extends ButtonBar<SignButtonPainter> {

    public SignButtonBar(Layout l, Resources resources) {
        super(l);
        setButtonPainter(new SignButtonPainter(resources));
    }

    /**
     * Set level progress
     *
     * @param levelProgress
     */
    public void setLevelProgress(LevelProgress levelProgress) {
        getButtonPainter().setLevelProgress(levelProgress);
    }

}
