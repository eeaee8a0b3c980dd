/*
 * Starts the launcher activity the package manager reports, lets its surfaces draw, saves the view
 * Surfaces.first returns as a PNG, then taps that view's centre and does the same for the activity
 * the tap started. start sets the order of the screens. show builds one activity from its intent,
 * creates its surfaces, runs them for the given time and saves the picture. It returns the
 * activity so that start can touch it next.
 */
package eu.fenteno.bookva3;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import eu.fenteno.testing.ShadowBitmapSurfaceView;
import eu.fenteno.testing.Surfaces;

/**
 * Starts the app as a device does: the activity the manifest marks MAIN/LAUNCHER, its surfaces
 * drawing on bitmaps. Saves the welcome screen, and the sign selection that a touch leads to, as
 * PNGs under target/start/. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity", launch);
        Activity welcome = show(launch, "welcome", Duration.ofSeconds(6));

        View view = Surfaces.first(welcome);
        Surfaces.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        Surfaces.run(Duration.ofMillis(500));
        // getNextStartedActivity also removes the intent from the shadow's queue, so each started
        // activity is read only once.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertNotNull("the touch started nothing", next);
        show(next, "sign_selection", Duration.ofSeconds(3));
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent, String name, Duration duration) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An explicit intent names its class; otherwise the package manager resolves it with no
        // flags.
        String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                : context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup takes the activity through create, start and resume; the cast is unchecked because
        // Class.forName yields a class of unknown type.
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(className), intent).setup().get();
        Surfaces.create(activity);
        Surfaces.run(duration);
        File file = new File("target/start/" + name + ".png");
        Surfaces.save(Surfaces.first(activity), file);
        System.out.println("StartApp: " + className + " drawn to " + file.getAbsolutePath());
        return activity;
    }
}
