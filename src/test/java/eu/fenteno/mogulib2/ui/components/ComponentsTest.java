/*
 * Two separate checks. calculateSignAreas splits a drawing rectangle into a grid of cells for two
 * signs, and each cell must lie inside that rectangle. NoteDisplayComponent must report a
 * displayed note through its listener exactly once when its animation is cancelled mid-run. The
 * second check drives the main looper by hand with the choreographer paused, so frame timing can't
 * end the animation before the cancel.
 */
package eu.fenteno.mogulib2.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;

/**
 * The sign grid for a few signs, and the note display's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    @Test
    public void twoSignsBothLieInTheDrawingArea() {
        Canvas c = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        Rect bounds = new Rect(0, 200, 1000, 1000);
        // The bounds start at y 200, so the cells must also keep clear of the canvas's top 200
        // pixels.
        SignAreas areas = AbstractPathCalculator.calculateSignAreas(2, c, bounds);
        // Converted to the library's own RectF, the type SignAreas hands out cells in.
        RectF drawArea = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);

        // At least as many cells as signs; every cell, used or not, is checked below.
        assertTrue(areas.colCount * areas.rowCount >= 2);
        for (int col = 0; col < areas.colCount; col++) {
            for (int row = 0; row < areas.rowCount; row++) {
                RectF area = areas.getArea(col, row);
                assertTrue(col + "," + row + " outside " + bounds, drawArea.contains(area));
            }
        }
    }

    @Test
    public void aCancelledNoteIsReportedOnce() {
        final int[] told = {0};
        NoteDisplayComponent note = new NoteDisplayComponent();
        note.setOnNoteDisplayedListener(new NoteDisplayComponent.onNoteDisplayedListener() {
            @Override
            public void onNoteDisplayed(float n) {
                told[0]++;
            }
        });
        // Frames run only as the clock moves, so the animation is still running at the cancel.
        ShadowChoreographer.setPaused(true);
        Handler handler = new Handler(Looper.getMainLooper());
        // Starts showing note 0.5; idle runs the posted work so the animator is under way before
        // the cancel.
        note.start(0.5f, handler);
        shadowOf(Looper.getMainLooper()).idle();
        // animator is read directly, as the test shares the component's package.
        assertTrue(note.animator.isRunning());
        note.cancel(handler);
        shadowOf(Looper.getMainLooper()).idle();

        // Cancelling still completes the display and reports the note once, neither zero times nor
        // twice.
        assertTrue(note.isDisplayCompleted());
        assertEquals(1, told[0]);
    }
}
