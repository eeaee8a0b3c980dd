package eu.fenteno.bookva3.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import eu.fenteno.boogameslib.BaseSignViewThread;
import eu.fenteno.bookva3.R;
import eu.fenteno.bookva3.drawview.DrawView;
import eu.fenteno.bookva3.drawview.DrawViewThread;
import eu.fenteno.bookva3.drawview.states.AbstractDrawingDrawState;
import eu.fenteno.bookva3.drawview.states.DrawState;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.bookva3.util.Features;
import eu.fenteno.bookva3.util.SignSelectionEnabledRule;
import eu.fenteno.bookva3.util.SignSelectionEnabledRule.SignUse;
import eu.fenteno.mogulib2.ui.buttonbar.ButtonBar;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;
import eu.fenteno.testing.ShadowBitmapSurfaceView;
import eu.fenteno.testing.Surfaces;

/**
 * Drawing a letter as sign selection opens it: the exercise, tracing in the simple mode production
 * starts with and then in the full drawing mode, the grade, the stored progress and the next step.
 * Touches are the child's strokes on the DrawView, in view pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawActivityTest {

    private ActivityController<DrawActivity> controller;
    private DrawView view;
    /**
     * Maps sign units to view pixels; set by open and used by stroke.
     */
    private Matrix signToView;

    /**
     * Loaded before each test, so every activity finds the same signs in the static repo.
     */
    @Before
    public void loadRepo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SignRepo.getInstance(context.getAssets().open("shapes/char_lat_light.prop"), false);
    }

    @After
    public void stop() {
        // Destroying the surface first stops the view's drawing thread before the next test.
        if (view != null) {
            Surfaces.destroy(view);
        }
        SignRepo.setInstance(null);
        // back to the production flag, which one test turns off
        Features.i().MINI_GAMES = true;
    }

    @Test
    public void aTracedLetterIsGradedRightAndStored() throws Exception {
        open('A');
        int grade = traceAndGrade('A');
        assertTrue("grade " + grade, grade > 70);

        tapToGoOn();
        // The progress keys end in the letter's char code, and 'A' is 65.
        assertEquals(1, prefs().getInt("lvl_prg_tries_65", 0));
        assertEquals(grade, prefs().getInt("lvl_prg_avgscs_65", 0));
    }

    @Test
    public void goodTracingsOfTheFirstLetterOpenTheNextAndTheProgressSurvivesARestart() throws Exception {
        // Fresh preferences: only the first letter is open before any tracing.
        assertEquals(SignUse.CLOSED, rule().getUse(sign('B')));
        for (int i = 0; i < 3; i++) {
            open('A');
            assertTrue(traceAndGrade('A') > 70);
            tapToGoOn();
        }
        assertEquals(SignUse.COMPLETED, rule().getUse(sign('A')));
        assertEquals(SignUse.OPEN, rule().getUse(sign('B')));

        // The old surface goes first, so that only the recreated activity's thread draws.
        Surfaces.destroy(view);
        // recreate builds a new activity and view, so the progress checked below can only come
        // from the stored preferences.
        controller.recreate();
        view = (DrawView) controller.get().findViewById(R.id.drawView);
        assertEquals(3, thread().getLevelProgress().getTotalTries());
        assertTrue(thread().getLevelProgress().getAvgSuccessPercent() > 70);
    }

    @Test
    public void aWrongDrawingIsGradedWrongAndItsCorrectionMovesItsEndsOntoTheLetters() throws Exception {
        open('A');
        traceSimplyUpToTheDrawingMode('A');
        // an H: two stems and a bar
        stroke(new PointF(0, 0), new PointF(0, 2));
        stroke(new PointF(1, 0), new PointF(1, 2));
        stroke(new PointF(0, 1), new PointF(1, 1));
        // Animations only go on with the looper's time, so the drawing thread draws the frames of
        // the correction, which moves the drawing's ends a bit each frame.
        ShadowChoreographer.setPaused(true);
        // Button 1 is ok; it starts the grading of the drawn shapes.
        tapButton(1);
        until(() -> state() == DrawState.State.CORRECTION_DISPLAYED);
        // In looper time the correction takes many frames, so the wait allows 10 s.
        Surfaces.until(() -> state() == DrawState.State.NOTE_DISPLAYED, Duration.ofSeconds(10));

        int grade = awaitGrade();
        assertTrue("grade " + grade, grade <= 70);
        // The note shows the corrected drawing: each drawn end now lies on one of the A's ends.
        List<PointF> letterEnds = new ArrayList<>();
        // The ends of every shape of the A; a corrected end must be within 0.1 sign units of one
        // of them.
        for (ComparableShape shape : sign('A').getShapeList()) {
            letterEnds.add(shape.getStart());
            letterEnds.add(shape.getEnd());
        }
        for (ComparableShape shape : thread().getCorrectedSign().getShapeList()) {
            for (PointF end : new PointF[]{shape.getStart(), shape.getEnd()}) {
                float nearest = Float.MAX_VALUE;
                for (PointF letterEnd : letterEnds) {
                    nearest = Math.min(nearest, PointUtils.calculateDistance(end, letterEnd));
                }
                assertTrue(end + " is not on the A", nearest < 0.1f);
            }
        }
    }

    @Test
    public void theNextStepReachesEachOfItsThreeOutcomes() throws Exception {
        // C tried twice, L once and badly, M once: nothing is completed, M is the last open letter.
        prefs().edit().putInt("version", 1)
                .putInt("lvl_prg_tries_67", 2).putInt("lvl_prg_avgscs_67", 100)
                .putInt("lvl_prg_tries_76", 1).putInt("lvl_prg_avgscs_76", 10)
                .putInt("lvl_prg_tries_77", 1).putInt("lvl_prg_avgscs_77", 100).commit();

        // A grade that opens no letter leads to a mini game's welcome screen.
        open('L');
        traceAndGrade('L');
        tapToGoOn();
        // The started intent is consumed here, so later reads see only newer ones.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MoguWelcomeActivity.class.getName(), next.getComponent().getClassName());
        int game = next.getIntExtra(BaseMoguWelcomeActivity.INTENT_NEXT_ACTIVITY_ID, -1);
        assertTrue("game " + game, game == BaseMoguWelcomeActivity.NEXT_ACT_FURZBOMBE
                || game == BaseMoguWelcomeActivity.NEXT_ACT_MEMORY);
        assertArrayEquals(new String[]{controller.get().getString(R.string.welcomeGame)},
                next.getStringArrayExtra(BaseMoguWelcomeActivity.INTENT_WELCOME_STATIC_TEXT));
        assertArrayEquals(new String[]{controller.get().getString(game == BaseMoguWelcomeActivity.NEXT_ACT_MEMORY
                        ? R.string.memory_name : R.string.furzbombe_name).toUpperCase()},
                next.getStringArrayExtra(BaseMoguWelcomeActivity.INTENT_WELCOME_DYNAMIC_TEXT));

        // Without mini games the drawing screen comes again, for the last open letter.
        Features.i().MINI_GAMES = false;
        // The same preferences as before, so L is still not completed and the grade still opens
        // nothing.
        open('L');
        traceAndGrade('L');
        tapToGoOn();
        next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(new int[]{'L'}, next.getIntArrayExtra("charProgram"));
        Surfaces.destroy(view);
        // The new screen is started from the intent the app built, as the system would start it.
        controller = Robolectric.buildActivity(DrawActivity.class, next).setup();
        view = (DrawView) controller.get().findViewById(R.id.drawView);
        // With the L stored as the program, the drawing list starts with M.
        assertEquals('M', thread().getSignsToDraw().get(0).getCharCode());

        // C's third good grade completes it and opens D: the fresh-opened-letter dialog, then D.
        open('C');
        traceAndGrade('C');
        tapToGoOn();
        DialogFragment fresh = (DialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag("freshOpenedCharDialog");
        assertNotNull("no fresh-opened-letter dialog", fresh);
        ((AlertDialog) fresh.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Surfaces.run(Duration.ofMillis(100));
        next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
        assertEquals('D', next.getIntExtra("selectedChar", -1));
    }

    @Test
    public void reloadErasesAndShowsTheExerciseAndOkGrades() throws Exception {
        open('A');
        traceSimplyUpToTheDrawingMode('A');
        stroke(new PointF(0.5f, 0), new PointF(0, 2));
        // The stroke is taken in as exactly one shape.
        assertEquals(1, thread().getShapeList().getShapeList().size());

        tapButton(0);
        until(() -> state() == DrawState.State.SHOW_EXERCISE);
        // Reload erases the drawn shapes along with showing the exercise again.
        assertTrue(thread().getShapeList().getShapeList().isEmpty());

        skipExerciseTo(DrawState.State.DRAWING);
        stroke(new PointF(0.5f, 0), new PointF(0, 2));
        tapButton(1);
        // The same single slanted stroke, graded by ok, falls at or below 70.
        assertTrue(awaitGrade() <= 70);
    }

    @Test
    public void popupHintsShowWhileFewerThanFiveLettersAreOpen() throws Exception {
        open('A');
        traceSimplyUpToTheDrawingMode('A');
        stroke(new PointF(0.5f, 0), new PointF(0, 2));
        // Right after a stroke no hint shows yet: under 1000 gray pixels.
        assertTrue(grayPixels() < 1000);
        // A hint is due once nothing has been touched for five seconds: a gray box across the screen.
        Surfaces.until(() -> grayPixels() > 10000, Duration.ofSeconds(8));
    }

    @Test
    public void theHintPlaysAfterItsDelayOnceAStrokeMatchingNothingIsTakenOut() throws Exception {
        open('A');
        traceSimplyUpToTheDrawingMode('A');
        // a zigzag low on the left matches none of the A's strokes and is taken out again, within
        // the two seconds before the hint is due
        stroke(new PointF(0.1f, 1.9f), new PointF(0.2f, 1.7f), new PointF(0.3f, 1.9f), new PointF(0.4f, 1.7f));
        // The shape list is empty again, so the stroke was taken out.
        assertTrue(thread().getShapeList().getShapeList().isEmpty());
        // Under Robolectric the hint animator the stroke left soon finishes; once the delay is
        // over, the hint plays again on a new animator.
        Field animator = AbstractDrawingDrawState.class.getDeclaredField("drawingHintAnimator");
        animator.setAccessible(true);
        DrawState drawing = thread().getCurrentState();
        Object afterStroke = animator.get(drawing);
        assertNotNull(afterStroke);
        // The condition holds only once the drawing state has made a new animator.
        until(() -> animator.get(drawing) != afterStroke);
    }

    @Test
    public void anArcFarFromItsStrokeKeepsTheStrokeOnScreen() throws Exception {
        open('C');
        traceSimplyUpToTheDrawingMode('C');
        // the C's arc drawn with a wobble: the arc it is stored as is much shorter than the stroke
        PointF[] wobbly = new PointF[25];
        for (int i = 0; i < wobbly.length; i++) {
            // The angle sweeps from 306.87 to 53.13 degrees about (0.625, 1), with radii 0.625 and
            // 1; r swings 10% above and below 1 in five full waves. At t = 0, r = 1, and cos and
            // sin are 0.6 and -0.8, so the stroke starts at (1.0, 0.2).
            double t = i / 24.0, angle = Math.toRadians(306.87 - 253.74 * t), r = 1 + 0.1 * Math.sin(t * Math.PI * 10);
            wobbly[i] = new PointF((float) (0.625 + r * 0.625 * Math.cos(angle)), (float) (1 + r * Math.sin(angle)));
        }
        stroke(wobbly);
        ComparableShape arc = thread().getShapeList().getShapeList().get(0);
        assertTrue(arc instanceof Arc);
        // The map gives the raw stroke that is shown for an approximated shape.
        ComparableShape raw = thread().getApproxim2RawShapes().get(arc);
        assertNotNull("no raw stroke shown for " + arc, raw);
        // The raw shape starts where the stroke started, not where the shorter arc starts.
        assertTrue(PointUtils.calculateDistance(raw.getStart(), wobbly[0]) < 0.05f);
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the drawing screen for the letter as sign selection does, its surface drawing. */
    private void open(char letter) throws Exception {
        // Only one surface draws at a time; the previous screen's surface is destroyed before a
        // new one opens.
        if (view != null) {
            Surfaces.destroy(view);
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, DrawActivity.class);
        intent.putExtra("selectedChar", (int) letter);
        intent.putExtra("selectedModuleId", "char_en");
        intent.putExtra("fullContent", false);
        controller = Robolectric.buildActivity(DrawActivity.class, intent).setup();
        view = (DrawView) controller.get().findViewById(R.id.drawView);
        Surfaces.create(controller.get());
        // A snapshot exists only once the drawing thread has drawn a frame, and only then is the
        // surface frame's size used below.
        until(() -> Surfaces.holder(view).snapshot() != null);

        // Touches are mapped back with the inverse of the matrix doRun prepares its canvas with.
        Rect frame = Surfaces.holder(view).getSurfaceFrame();
        // The method is private in the base thread class, so it is called by reflection on a
        // scratch canvas of the surface's size.
        Method getMatrix = BaseSignViewThread.class.getDeclaredMethod("getMatrix", Canvas.class, float.class, float.class);
        getMatrix.setAccessible(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888));
        signToView = (Matrix) getMatrix.invoke(thread(), canvas, 0.1f, 0.3f);
    }

    /** Traces the letter in simple mode and then in the full drawing mode; returns the grade. */
    private int traceAndGrade(char letter) {
        // Grading follows the full-mode trace; the note's grade is read once it is stored.
        traceSimplyUpToTheDrawingMode(letter);
        trace(sign(letter));
        return awaitGrade();
    }

    /** Traces the letter in simple mode, then waits for the full drawing mode. */
    private void traceSimplyUpToTheDrawingMode(char letter) {
        skipExerciseTo(DrawState.State.DRAWING_SIMPLE);
        trace(sign(letter));
        skipExerciseTo(DrawState.State.DRAWING);
    }

    /** Touches the exercise, which ends its demo, and waits for the drawing state. */
    private void skipExerciseTo(DrawState.State drawing) {
        until(() -> state() == DrawState.State.SHOW_EXERCISE || state() == DrawState.State.SHOW_EXERCISE_SIMPLE);
        // The tap comes only after 1.2 s of the looper's clock have passed while the exercise
        // shows.
        long watched = SystemClock.uptimeMillis() + 1200;
        until(() -> SystemClock.uptimeMillis() > watched);
        // The tap goes low on the left, at 10% of the width and 90% of the height.
        Surfaces.tap(view, view.getWidth() * 0.1f, view.getHeight() * 0.9f);
        until(() -> state() == drawing);
    }

    /** Each shape of the sign as one stroke from its start to its end, a point every 0.13. */
    private void trace(Sign sign) {
        for (ComparableShape shape : sign.getShapeList()) {
            // At least one segment per 0.13 units; a line of length 1 gives n = 8, so 9 points
            // 0.125 apart.
            int n = (int) Math.ceil(shape.getLength() / 0.13f);
            PointF[] points = new PointF[n + 1];
            for (int i = 0; i <= n; i++) {
                float t = i / (float) n;
                // An arc is followed along its ellipse, so the stroke bends as the arc does.
                if (shape instanceof Arc) {
                    Arc arc = (Arc) shape;
                    points[i] = ShapeUtils.calculateEllipsePoint(arc.startAngle + arc.sweepAngle * t, arc.a, arc.b, arc.bounds.leftTop);
                } else {
                    points[i] = new PointF(shape.getStart().x + (shape.getEnd().x - shape.getStart().x) * t,
                            shape.getStart().y + (shape.getEnd().y - shape.getStart().y) * t);
                }
            }
            stroke(points);
        }
    }

    /** A stroke through the points, in sign units; waits until the drawing state has taken it. */
    private void stroke(PointF... points) {
        List<float[]> inView = new ArrayList<>();
        for (PointF p : points) {
            float[] xy = {p.x, p.y};
            // mapPoints changes the array in place, so each point gets its own array.
            signToView.mapPoints(xy);
            inView.add(xy);
        }
        // A two-point stroke keeps its start and gets ten evenly spaced points up to its end, 11
        // in all, with the end last.
        if (points.length == 2) {
            // a straight stroke still moves through the points between its ends
            float[] a = inView.get(0), b = inView.remove(1);
            for (int i = 1; i <= 10; i++) {
                inView.add(new float[]{a[0] + (b[0] - a[0]) * i / 10, a[1] + (b[1] - a[1]) * i / 10});
            }
        }
        Surfaces.stroke(view, inView.toArray(new float[0][]));
        // A null current shape means the drawing state has finished with the stroke.
        until(() -> thread().getCurrentShape() == null);
    }

    /** Waits for the note to be shown; returns the grade it added to the letter's progress. */
    private int awaitGrade() {
        // The last percentage stays below 0 until a grade is stored.
        until(() -> thread().getLevelProgress().getLastSuccessPercent() >= 0);
        return thread().getLevelProgress().getLastSuccessPercent();
    }

    /** A touch after the note: the app goes on to its next step. */
    private void tapToGoOn() {
        Surfaces.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        Surfaces.run(Duration.ofMillis(100));
    }

    /** Touches the action bar's button 0 (reload) or 1 (ok) where the bar lays it out. */
    private void tapButton(int index) throws Exception {
        // The bar is private to the thread, so it is read by reflection.
        Field bar = DrawViewThread.class.getDeclaredField("actionButtonBar");
        bar.setAccessible(true);
        Rect frame = Surfaces.holder(view).getSurfaceFrame();
        Canvas canvas = new Canvas(Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888));
        // Drawing the bar on a scratch canvas of the surface's size lays out its buttons as on
        // screen, and gives their areas in view pixels.
        RectF area = ((ButtonBar<?>) bar.get(thread())).onDraw(canvas, view.getContext().getAssets())
                .getSingleButtonAreas()[index];
        // held for a few frames: the bar fires a button when it draws a frame while it is touched
        float[] centre = {area.centerX(), area.centerY()};
        Surfaces.stroke(view, centre, centre, centre, centre, centre);
    }

    /** Runs as Surfaces.until, with the main looper's animations going five times as fast. */
    private static void until(Callable<Boolean> condition) {
        // The deadline is wall-clock time, 10 s, however far the looper is moved on.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("not reached");
                }
                // Each round moves the looper on by 100 ms and sleeps 20 ms, which is the
                // five-fold speed; the sleep lets the drawing thread run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Pixels of the popup's gray, which nothing else on the drawing screen uses. */
    private int grayPixels() {
        Bitmap screen = Surfaces.holder(view).snapshot();
        int count = 0;
        // Only every second pixel in each direction is sampled, a quarter of them.
        for (int y = 0; y < screen.getHeight(); y += 2) {
            for (int x = 0; x < screen.getWidth(); x += 2) {
                int c = screen.getPixel(x, y);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // The gray is counted as equal red, green and blue strictly between 150 and 200.
                if (r == g && g == b && r > 150 && r < 200) {
                    count++;
                }
            }
        }
        // Each sample stands for a 2x2 block: 2600 gray samples give 10400.
        return count * 4;
    }

    private DrawViewThread thread() {
        return view.getThread();
    }

    private DrawState.State state() {
        DrawState state = thread().getCurrentState();
        // Null while the thread has no state yet.
        return state == null ? null : state.getState();
    }

    private static Sign sign(char letter) {
        return SignRepo.getInstance().getCharShapes(letter);
    }

    private static SharedPreferences prefs() {
        // The preferences file the app stores its progress in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BookvaProps", 0);
    }

    private static SignSelectionEnabledRule rule() {
        // Built from the current preferences each time, so it reflects the progress stored so far.
        return new SignSelectionEnabledRule(SignRepo.getInstance().getAllSignsMain(),
                AbstractProperties.getPropertiesInstance(prefs(), SignRepo.getInstance()), false);
    }
}
