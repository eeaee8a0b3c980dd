/*
 * Starts the sign selection screen through the start action with module id char_en, after loading
 * the shipped Latin letters into the SignRepo singleton, and drives it as a user would. touchSign
 * waits on the view's drawing thread until its cell layout exists and then taps a letter's cell.
 * clickDrawerItem taps a drawer row, and dialog looks up a shown dialog fragment by its tag. Each
 * test then checks the next started intent or the dialog that appeared. The singleton is filled
 * before each test and set back to null after it.
 */
package eu.fenteno.bookva3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import eu.fenteno.bookva3.R;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.bookva3.signselection.SignPathInfo;
import eu.fenteno.bookva3.signselection.SignSelectionThread;
import eu.fenteno.bookva3.signselection.SignSelectionView;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;
import eu.fenteno.testing.ShadowBitmapSurfaceView;
import eu.fenteno.testing.Surfaces;

/**
 * Sign selection as the welcome screen starts it: the letters' states decide what a touch opens,
 * and the drawer's items lead where selectItem says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class SignSelectionActivityTest {

    private SignSelectionActivity activity;
    /**
     * Kept beside the activity so the purchase test can recreate the screen and have the saved
     * choice read anew.
     */
    private org.robolectric.android.controller.ActivityController<SignSelectionActivity> controller;

    @Before
    public void startFromWelcome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fills the SignRepo singleton before the activity is built; resetRepo sets it back to
        // null after each test.
        SignRepo.getInstance(context.getAssets().open("shapes/char_lat_light.prop"), false);
        Intent intent = new Intent(BaseSignSelectionActivity.START_ACTION);
        intent.putExtra("selectedModuleId", "char_en");
        // setup() takes the activity through create, start and resume, so its views exist when the
        // tests look them up.
        controller = Robolectric.buildActivity(resolve(intent), intent).setup();
        activity = controller.get();
        Surfaces.create(activity);
    }

    @After
    public void resetRepo() {
        SignRepo.setInstance(null);
    }

    /**
     * Asks the package manager which activity handles the start action and loads that class by
     * name; if nothing resolves, resolveActivity gives null and the lookup fails with a
     * NullPointerException before any test runs.
     */
    @SuppressWarnings("unchecked")
    private static Class<SignSelectionActivity> resolve(Intent intent) throws ClassNotFoundException {
        // The action is declared in the manifest for one activity only.
        return (Class<SignSelectionActivity>) Class.forName(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void anOpenLetterOpensTheDrawingScreen() throws Exception {
        touchSign('A');
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), started.getComponent().getClassName());
        // 'A' widens to 65 for the comparison with the int extra, and the default -1 makes a
        // missing extra fail.
        assertEquals('A', started.getIntExtra("selectedChar", -1));
        assertEquals("char_en", started.getStringExtra("selectedModuleId"));
        // With a default of true, this passes only when the extra is present and false.
        assertFalse(started.getBooleanExtra("fullContent", true));
    }

    @Test
    public void aClosedLetterShowsTheClosedLetterDialog() throws Exception {
        touchSign('C');
        // getNextStartedActivity gives null when no start is queued, so this proves no screen
        // opened for the closed letter.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(dialog("closedInfoDialog"));
    }

    @Test
    public void aPaidLetterAsksForThePurchaseUntilDontAskIsTickedAndNoPressed() throws Exception {
        touchSign('Z');
        DialogFragment ask = dialog("askForIabDialog");
        AlertDialog alert = (AlertDialog) ask.getDialog();
        ((CheckBox) alert.findViewById(R.id.dontaskiab)).setChecked(true);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Surfaces.run(Duration.ofMillis(100));
        assertTrue(AbstractProperties.getPropertiesInstance(activity.getSharedPreferences("BookvaProps", 0),
                SignRepo.getInstance()).isDontAskForIab());

        // The screen reads the choice when it comes back.
        activity = controller.recreate().get();
        // recreate gives a new activity instance, which is why activity is reassigned and
        // Surfaces.create runs again before the next touch.
        Surfaces.create(activity);
        touchSign('Z');
        // Once the choice is stored, touching Z brings up redirectIabOptions instead of the ask
        // dialog.
        assertNotNull(dialog("redirectIabOptions"));
    }

    @Test
    public void drawerItemsLeadWhereSelectItemSays() {
        // getNextStartedActivity takes the intent off the queue, so each check below sees only
        // what the item just clicked started.
        clickDrawerItem(0);
        assertEquals(BaseSignSelectionActivity.START_ACTION, shadowOf(activity).getNextStartedActivity().getAction());
        clickDrawerItem(2);
        assertStarted(ModuleSelectionActivity.class);
        clickDrawerItem(3);
        assertStarted(FurzBombeActivity.class);
        clickDrawerItem(4);
        assertStarted(MemoryActivity.class);
        clickDrawerItem(6);
        assertStarted(LicensesActivity.class);

        // Item 5 starts nothing; it shows an alert whose message is the only_in_full_version
        // string, read through the latest dialog's shadow.
        clickDrawerItem(5);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.only_in_full_version),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        clickDrawerItem(1);
        assertNotNull(dialog("askForIab"));
    }

    private void assertStarted(Class<?> activityClass) {
        // Checks both the target class and that the module id char_en is passed on.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activityClass.getName(), started.getComponent().getClassName());
        assertEquals("char_en", started.getStringExtra("selectedModuleId"));
    }

    private void clickDrawerItem(int position) {
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.left_drawer);
        // Scrolling first lays out the row, since findViewHolderForAdapterPosition gives null for
        // a position without a bound view holder.
        drawer.scrollToPosition(position);
        Surfaces.run(Duration.ofMillis(50));
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
        Surfaces.run(Duration.ofMillis(50));
    }

    private DialogFragment dialog(String tag) {
        // Waits first because a dialog fragment shown through a transaction may not be added yet;
        // findFragmentByTag gives null for a tag not added, which the assertNotNull callers then
        // catch.
        Surfaces.run(Duration.ofMillis(100));
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Touches the letter's cell on the sign selection view, once the thread has laid them out. */
    private void touchSign(char letter) throws Exception {
        SignSelectionView view = (SignSelectionView) activity.findViewById(R.id.charSelectionView);
        final SignSelectionThread thread = view.getThread();
        // signPathInfo is private and stays null until the thread has laid out the cells, so it is
        // read by reflection and polled for up to 10 seconds.
        final Field pathInfo = SignSelectionThread.class.getDeclaredField("signPathInfo");
        pathInfo.setAccessible(true);
        Surfaces.until(() -> pathInfo.get(thread) != null, Duration.ofSeconds(10));
        Sign[] signs = thread.getSigns();
        int idx = 0;
        // Finds the letter's index among the thread's signs; a letter not in the array runs past
        // its end and throws ArrayIndexOutOfBoundsException.
        while (signs[idx].getCharCode() != letter) {
            idx++;
        }
        // The cell area shares the sign's index, so tapping its centre hits that letter's cell.
        android.graphics.RectF area = ((SignPathInfo) pathInfo.get(thread)).getArea(idx);
        Surfaces.tap(view, area.centerX(), area.centerY());
    }
}
