/*
 * Draws the single letter A from the shipped Latin letters at three progress values and checks
 * what DrawTextContext reports as the last shape: nothing early in the stroke, A's first shape at
 * 0.95, and nothing again at 0.96. The repo singleton is filled in the test and set back to null
 * afterwards.
 */
package eu.fenteno.mogulib2.ui.text;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;

/**
 * Writing a letter step by step: the context learns which shape the pen has just left.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawTextTest {

    @After
    public void resetRepo() {
        SignRepo.setInstance(null);
    }

    @Test
    public void theShapeThePenLeavesIsReported() throws Exception {
        SignRepo.getInstance(RuntimeEnvironment.getApplication().getAssets().open("shapes/char_lat_light.prop"), false);
        DrawTextContext context = new DrawTextContext(new Paint());
        DrawText text = new DrawText(context, "A");
        Sign a = text.getTextLine(0).get(0);
        Canvas c = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        RectF area = new RectF(0, 0, 400, 400);

        // This early, at 0.05, no shape is reported.
        text.drawText(c, area, 0.05f);
        assertNull(context.getLastShape());
        text.drawText(c, area, 0.95f);
        assertNotNull(context.getLastShape());
        // assertSame: the context hands back the sign's own shape object, not an equal one.
        assertSame(a.getShapeList().get(0), context.getLastShape());
        text.drawText(c, area, 0.96f);
        // One step later the report is cleared, so the shape is not reported again after it.
        assertNull(context.getLastShape());
    }
}
