package eu.fenteno.bookva3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import eu.fenteno.bookva3.welcome.WelcomeView;
import eu.fenteno.mw.shapes.repo.SignRepo;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsWelcomeScreen() {
        ActivityController<MoguWelcomeActivity> c = Robolectric.buildActivity(MoguWelcomeActivity.class).setup();
        MoguWelcomeActivity a = c.get();
        WelcomeView v = (WelcomeView) a.findViewById(eu.fenteno.bookva3.R.id.WelcomeView);
        assertNotNull(v.getThread());
        assertEquals(26, SignRepo.getInstance().getAllSignsMain().length);
    }
}
