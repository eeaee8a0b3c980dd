/*
 * Robolectric tests that drive module selection, sign selection, drawing and welcome activities,
 * and read their results from surface threads' state. A shadow renders SurfaceViews into bitmaps,
 * and private fields are often reached by reflection. Helpers start ModuleSelectionActivity, click
 * a row by module id, follow the intent it started to the activity that intent resolves to, and
 * read the signs a sign-selection screen shows. SignRepo is a process-wide singleton. Tests set it
 * to null before loading another module, and the @After hook clears it again so no test inherits
 * another's letters.
 */
package eu.fenteno.bookva3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import eu.fenteno.boogameslib.util.modules.Module;
import eu.fenteno.bookva3.R;
import eu.fenteno.bookva3.drawview.DrawView;
import eu.fenteno.bookva3.drawview.DrawViewThread;
import eu.fenteno.bookva3.modules.ModuleItemView;
import eu.fenteno.bookva3.modules.ModuleItemViewThread;
import eu.fenteno.bookva3.signselection.SignSelectionView;
import eu.fenteno.bookva3.welcome.WelcomeView;
import eu.fenteno.bookva3.welcome.WelcomeViewThread;
import eu.fenteno.mogulib2.ui.text.DrawText;
import eu.fenteno.mw.analyze.ArcApproximation;
import eu.fenteno.mw.analyze.ShapeAnalyzer;
import eu.fenteno.mw.analyze.detail.SignDetailComparer;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;
import eu.fenteno.testing.ShadowBitmapSurfaceView;
import eu.fenteno.testing.Surfaces;

/**
 * The modules as a new user meets them: module selection, switching module, tracing a Russian and
 * a Hangul letter, the welcome texts in the device language, and the choice after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleSelectionActivityTest {

    /**
     * Character codes compared with Sign.getCharCode(); the asserts expect them as the first main
     * sign of the Russian and of the Hangul module.
     */
    private static final int RU_A = 0x410;
    private static final int KO_G = 0x3131;

    @After
    public void resetRepo() {
        // Without this reset, a repo loaded under one module or locale would still be the instance
        // the next test's activities read.
        SignRepo.setInstance(null);
    }

    @Test
    @Config(qualifiers = "ko")
    public void listsTheFourModulesDeviceLanguageFirstEachWithItsPreview() throws Exception {
        // startModuleSelection already ran the looper, so the list has laid out its rows and
        // getChildAt below returns views.
        ListView list = startModuleSelection();
        // With the "ko" qualifier the Korean module leads, and the remaining three follow in the
        // order asserted here.
        assertEquals("[char_ko, char_de, char_en, char_ru]", moduleIds(list).toString());

        // Creating the activity's surfaces starts the preview threads that draw into the shadow's
        // bitmaps.
        Surfaces.create((Activity) list.getContext());
        // Expected first char code per row, in the list order asserted above; both Latin modules
        // start with 'A'.
        int[] firstLetters = {KO_G, 'A', 'A', RU_A};
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            Module module = (Module) list.getItemAtPosition(i);
            assertEquals(module.getName(), ((TextView) row.findViewById(R.id.module_name)).getText().toString());
            final ModuleItemView preview = (ModuleItemView) row.findViewById(R.id.module_preview);
            // The preview's thread draws its repo's first signs, outlined in orange on white cells.
            Surfaces.until(() -> orangePixels(Surfaces.holder(preview).snapshot()) > 100, Duration.ofSeconds(5));
            // The preview's repo is private to its thread, so previewRepo reads it by reflection.
            assertEquals(firstLetters[i], previewRepo(preview).getAllSignsMain()[0].getCharCode());
            // Each preview surface is destroyed before the next row is checked.
            Surfaces.destroy(preview);
        }
    }

    @Test
    public void choosingRussianThenHangulThenEnglishShowsEachModulesLettersInSignSelection() throws Exception {
        ListView list = startModuleSelection();
        Activity moduleSelection = (Activity) list.getContext();
        String[] ids = {"char_ru", "char_ko", "char_en"};
        // Each triple is first char code, last char code and sign count; for "char_en" that is
        // 'A', 'Z' and 26.
        int[][] letters = {{RU_A, 0x42F, 32}, {KO_G, 0x3163, 24}, {'A', 'Z', 26}};
        for (int m = 0; m < ids.length; m++) {
            choose(list, ids[m]);
            // getNextStartedActivity consumes the shadow's queue, so each round reads exactly the
            // intent its own click started.
            Intent started = shadowOf(moduleSelection).getNextStartedActivity();
            assertEquals(ids[m], started.getStringExtra("selectedModuleId"));
            // startResolved is needed because the started intent may name no component and must be
            // resolved by its action.
            Sign[] signs = signs(startResolved(started));
            assertEquals(letters[m][2], signs.length);
            assertEquals(letters[m][0], signs[0].getCharCode());
            assertEquals(letters[m][1], signs[signs.length - 1].getCharCode());
        }
    }

    @Test
    public void screensShownAgainAfterSwitchingToRussianKeepTheirOwnModule() throws Exception {
        // A Latin letter's drawing screen, its letter button's sign selection, Modules, Russian
        Intent latinIntent = new Intent(BaseSignSelectionActivity.START_ACTION).putExtra("selectedModuleId", "char_en");
        // new Intent(latinIntent) copies the intent, so selectedChar lands only on the drawing
        // screen's intent. Both screens are set up and paused, as if covered by the later ones.
        ActivityController<DrawActivity> drawing = Robolectric.buildActivity(DrawActivity.class,
                new Intent(latinIntent).putExtra("selectedChar", (int) 'A')).setup().pause();
        ActivityController<SignSelectionActivity> latin = Robolectric.buildActivity(SignSelectionActivity.class,
                latinIntent).setup().pause();
        ListView list = startModuleSelection();
        choose(list, "char_ru");
        // The Russian choice replaces the shared module while the two Latin screens are still
        // alive underneath.
        Activity russian = startResolved(shadowOf((Activity) list.getContext()).getNextStartedActivity());
        assertEquals(RU_A, signs(russian)[0].getCharCode());

        // Back, Back, Back
        latin.resume();
        assertEquals('A', signs(latin.get())[0].getCharCode());
        latin.pause();
        drawing.resume();
        Surfaces.create(drawing.get());
        DrawViewThread thread = ((DrawView) drawing.get().findViewById(R.id.drawView)).getThread();
        // The thread's state is set only after the surface exists, so wait for it before the 300
        // ms of running that follow.
        Surfaces.until(() -> thread.getCurrentState() != null, Duration.ofSeconds(5));
        Surfaces.run(Duration.ofMillis(300));
        // A thread that threw while redrawing with the wrong module would no longer be alive here.
        assertTrue("the drawing thread died", thread.isAlive());
        assertEquals('A', thread.getSignsToDraw().get(0).getCharCode());
        Surfaces.destroy(Surfaces.first(drawing.get()));
    }

    @Test
    public void aRussianAndAHangulLetterTracedWithTheirOwnStrokesGradeAsDrawnRight() throws Exception {
        // Each module's shapes come from its own asset file, so the letter is traced with that
        // module's strokes.
        assertTracedRight("shapes/char_ru_light.prop", 0x411); // Б: two lines and an arc
        assertTracedRight("shapes/char_ko_hangul.prop", KO_G); // ㄱ: two lines
    }

    @Test
    public void withDeviceLanguageRussianOrKoreanTheWelcomeTextsAreThatModulesLetters() throws Exception {
        String[] langs = {"ru", "ko"};
        int[] firstLetters = {RU_A, KO_G};
        for (int l = 0; l < langs.length; l++) {
            // setQualifiers switches the device language for activities built afterwards; the repo
            // reset lets the welcome screen load the module for that language.
            RuntimeEnvironment.setQualifiers(langs[l]);
            SignRepo.setInstance(null);
            Activity welcome = Robolectric.buildActivity(MoguWelcomeActivity.class).setup().get();
            assertEquals(firstLetters[l], SignRepo.getInstance().getAllSignsMain()[0].getCharCode());

            final WelcomeViewThread thread = ((WelcomeView) welcome.findViewById(R.id.WelcomeView)).getThread();
            Surfaces.create(welcome);
            // The thread fills both DrawText fields only once it runs, so wait until neither is
            // null.
            Surfaces.until(() -> welcomeText(thread, "drawTextWrite") != null
                    && welcomeText(thread, "staticTextWrite") != null, Duration.ofSeconds(5));
            // Every character of each welcome string must map to a sign, with a gap only at
            // spaces.
            assertNoEmptyCell(welcome.getString(R.string.welcome1), welcomeText(thread, "staticTextWrite").getTextLine(0));
            assertNoEmptyCell(welcome.getString(R.string.welcome2), welcomeText(thread, "staticTextWrite").getTextLine(1));
            assertNoEmptyCell(welcome.getString(R.string.welcome3), welcomeText(thread, "drawTextWrite").getTextLine(0));
            // Before a game, DrawActivity hands these to the welcome screen, game names upper-cased.
            for (int id : new int[]{R.string.welcomeGame, R.string.b15_name, R.string.furzbombe_name, R.string.memory_name}) {
                // Upper-casing with a fixed locale keeps the text independent of the device
                // language just set.
                String text = welcome.getString(id).toUpperCase(Locale.US);
                assertNoEmptyCell(text, SignRepo.getInstance().getMainSignsForText(text));
            }
            Surfaces.destroy(Surfaces.first(welcome));
        }
    }

    @Test
    public void theChosenModuleSurvivesARestart() throws Exception {
        // Choosing stores the module id; the repo reset below leaves only that stored choice to
        // carry it over.
        choose(startModuleSelection(), "char_ko");

        // A new process: nothing loaded, the preferences kept; the launcher starts the app.
        SignRepo.setInstance(null);
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent is the one the launcher would send, so the welcome
        // screen is started exactly as on an app start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity welcome = Robolectric.buildActivity(MoguWelcomeActivity.class, launch).setup().get();
        assertEquals(KO_G, SignRepo.getInstance().getAllSignsMain()[0].getCharCode());
        // The intent the touch starts carries the module id the welcome screen restored.
        Intent next = touchWelcome(welcome);
        assertEquals("char_ko", next.getStringExtra("selectedModuleId"));
        assertEquals(KO_G, signs(startResolved(next))[0].getCharCode());
    }

    @Test
    @Config(qualifiers = "ru")
    public void anUnknownStoredModuleFallsBackToTheDeviceLanguagesModule() throws Exception {
        // e.g. an id stored by a version with other modules
        RuntimeEnvironment.getApplication().getSharedPreferences("BookvaProps", 0).edit()
                .putString("selectedModuleId", "char_fr").commit();
        Activity welcome = Robolectric.buildActivity(MoguWelcomeActivity.class).setup().get();
        assertEquals(RU_A, SignRepo.getInstance().getAllSignsMain()[0].getCharCode());
        assertEquals("char_ru", touchWelcome(welcome).getStringExtra("selectedModuleId"));
    }

    private static ListView startModuleSelection() {
        Activity activity = Robolectric.buildActivity(ModuleSelectionActivity.class).setup().get();
        // Running the looper for 100 ms lets the adapter lay out its rows before callers ask for
        // child views.
        Surfaces.run(Duration.ofMillis(100));
        return (ListView) activity.findViewById(R.id.module_list);
    }

    private static Sign[] signs(Activity signSelection) {
        // The sign-selection surface's thread holds the signs that screen offers.
        return ((SignSelectionView) signSelection.findViewById(R.id.charSelectionView)).getThread().getSigns();
    }

    private static List<String> moduleIds(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Ids in adapter order, which is also row order.
            ids.add(((Module) list.getItemAtPosition(i)).toId());
        }
        return ids;
    }

    private static void choose(ListView list, String moduleId) {
        // The row is found by module id, so callers do not depend on the list order, which changes
        // with the device language.
        int position = moduleIds(list).indexOf(moduleId);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Running the looper lets the click's handling, which starts the next activity, finish
        // before the caller reads the started intent.
        Surfaces.run(Duration.ofMillis(50));
    }

    /** Starts the activity the intent resolves to, as the system does. */
    private static Activity startResolved(Intent intent) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // An explicit component is used as is; otherwise the package manager matches the intent,
        // as for START_ACTION, and its activity class is built.
        String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                : context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() takes the activity through create, start and resume with the intent attached.
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
    }

    /** Touches the welcome screen, which leads on; returns the intent it started. */
    private static Intent touchWelcome(Activity welcome) {
        Surfaces.create(welcome);
        View view = Surfaces.first(welcome);
        // Taps the middle of the first surface; the 300 ms run gives the welcome thread time to
        // react and start the next screen.
        Surfaces.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        Surfaces.run(Duration.ofMillis(300));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertNotNull("the touch started nothing", next);
        // The surface is destroyed once the started intent has been read.
        Surfaces.destroy(Surfaces.first(welcome));
        return next;
    }

    private static void assertNoEmptyCell(String text, List<Sign> signs) {
        // The text is the message, so a failure names the string whose sign count differs from its
        // length.
        assertEquals(text, text.length(), signs.size());
        for (int i = 0; i < text.length(); i++) {
            // For "AB C", only index 2 may be null, and indexes 0, 1 and 3 must be signs.
            assertEquals(text + " at " + i, text.charAt(i) == ' ', signs.get(i) == null);
        }
    }

    private static DrawText welcomeText(WelcomeViewThread thread, String field) throws Exception {
        // Reads a private field by name; renaming it in WelcomeViewThread breaks this helper at
        // run time.
        Field f = WelcomeViewThread.class.getDeclaredField(field);
        f.setAccessible(true);
        return (DrawText) f.get(thread);
    }

    private static SignRepo previewRepo(ModuleItemView preview) throws Exception {
        // The field belongs to the preview's thread, not to the view, so it is read from
        // getThread().
        Field f = ModuleItemViewThread.class.getDeclaredField("signRepo");
        f.setAccessible(true);
        return (SignRepo) f.get(preview.getThread());
    }

    private static int orangePixels(Bitmap bitmap) {
        int count = 0;
        // A null bitmap skips both loops and gives 0.
        for (int x = 0; bitmap != null && x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int c = bitmap.getPixel(x, y);
                // Counts pixels whose red exceeds blue by more than 100: for 0xFFFF8000, red 255
                // minus blue 0 is 255 and counts, while white gives 255 minus 255, which is 0, and
                // does not.
                if (((c >> 16) & 0xff) - (c & 0xff) > 100) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Traces the letter stroke by stroke, each stroke as DrawingDrawState.straighten makes it of a
     * finger's points (a round one through the arc approximation, a straight one its chord), and
     * grades it as DrawingDrawState does; NoteDisplayState records the note as a percentage, and
     * above 70 the letter counts as learned (SignSelectionEnabledRule).
     */
    private static void assertTracedRight(String file, int letter) throws Exception {
        // Clearing the singleton lets getInstance build the repo from this asset stream instead of
        // an earlier instance.
        SignRepo.setInstance(null);
        Sign sign = SignRepo.getInstance(RuntimeEnvironment.getApplication().getAssets().open(file))
                .getCharShapes(letter);
        Sign drawing = new Sign("drawing");
        for (ComparableShape shape : sign.getShapeList()) {
            if (shape instanceof Arc) {
                // A round stroke is sampled at 24 points and turned back into shapes by the arc
                // approximation, as a finger-drawn curve would be.
                for (ComparableShape part : new ArcApproximation().desegmentWithArc(((Arc) shape).interpolate(24))) {
                    drawing.addShape(part);
                }
            } else {
                // A straight stroke becomes one line from its start to its end, wrapped in a
                // Multiline.
                drawing.addShape(new Multiline(new Line(shape.getStart(), shape.getEnd())));
            }
        }
        float note = new SignDetailComparer(new ShapeAnalyzer()).suggest(drawing, sign).getSimilarityNote();
        // The note is rounded to a percentage before the comparison, so 0.71 gives 71 and passes
        // while 0.70 gives 70 and fails; the message shows the letter in hex and the raw note.
        assertTrue(Integer.toHexString(letter) + " graded " + note, Math.round(note * 100) > 70);
    }
}
