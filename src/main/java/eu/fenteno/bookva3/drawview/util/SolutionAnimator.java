/*
 * Makes the history compare points with PointUtils.floatsEqual, so containsHistory treats any
 * points that floatsEqual matches as one, and only one note plays for them.
 */
package eu.fenteno.bookva3.drawview.util;

import eu.fenteno.mogulib2.anim.HistoryAnimator;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.util.PointUtils;

/**
 * Animator that keeps a history of the points already shown
 */
public class SolutionAnimator extends HistoryAnimator<PointF> {

    public SolutionAnimator() {
        super();

        setEqualizer(new Equalizer<PointF>() {
            @Override
            public boolean isEqual(PointF o1, PointF o2) {
                return PointUtils.floatsEqual(o1, o2);
            }
        });
    }

}
