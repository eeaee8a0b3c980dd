/*
 * Checks where ButtonBar places its buttons in a vertical bar on a 1000 by 1000 canvas: areas adds
 * same-image buttons, draws the bar once and returns the single button areas that draw laid out,
 * which the tests compare with the bar's span.
 */
package eu.fenteno.mogulib2.ui.buttonbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Vertical bars: the buttons lie inside the bar, centred along it.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonBarTest {

    /**
     * All buttons use one image name, so only their count and the bar shape the layout.
     */
    private static RectF[] areas(ButtonBar<?> bar, int buttons, Canvas c) {
        for (int i = 0; i < buttons; i++) {
            bar.addButton(new ButtonBarButton("button_ok_white"));
        }
        return bar.onDraw(c, null).getSingleButtonAreas();
    }

    private static void assertInside(RectF outer, RectF inner) {
        // RectF.contains counts shared edges as inside, so an area touching the bar's border still
        // passes.
        assertTrue(inner + " outside " + outer, outer.contains(inner));
    }

    @Test
    public void aMiddleAlignedEastBarCentresItsButtonsOnTheBar() {
        Canvas c = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        RectF[] areas = areas(new SimpleButtonBar(ButtonBar.Layout.EAST, null), 3, c);

        // With three buttons the middle one lies on the centre line, y 500 of 1000, within half a
        // pixel.
        assertEquals(500, areas[1].centerY(), 0.5f);
        for (RectF area : areas) {
            assertInside(new RectF(0, 0, 150, 1000), area);
        }
    }

    @Test
    public void aWestBarWithItsOwnBoundsKeepsItsButtonsWithinTheBarsWidth() {
        Canvas c = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        ButtonBar<?> bar = new SimpleButtonBar(ButtonBar.Layout.WEST, null);
        // Bounds set on the bar give it the right-most 100 pixels at full height.
        RectF bounds = new RectF(900, 0, 1000, 1000);
        bar.setBarBounds(bounds);
        RectF[] areas = areas(bar, 2, c);

        for (RectF area : areas) {
            assertInside(bounds, area);
            // Inside this 100-pixel strip, each area must also be taller than it is wide.
            assertTrue(area.height() > area.width());
        }
    }
}
