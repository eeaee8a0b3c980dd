/*
 * Builds the launcher activity from the launch intent and checks that starting it loaded 26 main
 * signs into SignRepo. It then taps the centre of the activity's first surface and waits for
 * another activity to start. The started intent must carry the char_en module and resolve to
 * SignSelectionActivity, which must build with its character selection view. resetRepo clears the
 * SignRepo singleton after each test.
 */
package eu.fenteno.bookva3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import eu.fenteno.mw.shapes.repo.SignRepo;
import eu.fenteno.testing.ShadowBitmapSurfaceView;
import eu.fenteno.testing.Surfaces;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class AppStartTest {

    @After
    public void resetRepo() {
        SignRepo.setInstance(null);
    }

    @Test
    public void theLauncherLoadsTheModuleAndATouchLeadsToSignSelection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Unlike StartApp, this expects the launch intent to name its component.
        @SuppressWarnings("unchecked")
        Activity welcome = Robolectric.buildActivity((Class<? extends Activity>)
                Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        assertEquals(26, SignRepo.getInstance().getAllSignsMain().length);

        Surfaces.create(welcome);
        View view = Surfaces.first(welcome);
        Surfaces.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // peek leaves the intent queued, so the get below still finds it.
        Surfaces.until(() -> shadowOf(welcome).peekNextStartedActivity() != null, Duration.ofSeconds(5));

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals("char_en", next.getStringExtra("selectedModuleId"));
        // The class is resolved rather than read from the component, since the started intent need
        // not name it.
        assertEquals(SignSelectionActivity.class.getName(),
                context.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertNotNull(Robolectric.buildActivity(SignSelectionActivity.class, next).setup().get()
                .findViewById(eu.fenteno.bookva3.R.id.charSelectionView));
    }
}
