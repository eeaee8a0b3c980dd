package eu.fenteno.bookva3.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import eu.fenteno.boogameslib.AbstractGameActivity;
import eu.fenteno.boogameslib.util.BaseProperties;
import eu.fenteno.boogameslib.util.BookvaMediaPlayer;
import eu.fenteno.boogameslib.util.GameDifficulty;
import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.boogameslib.util.modules.ModuleConfiguration;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.mogulib2.anim.HistoryAnimator;
import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mogulib2.ui.components.NoteDisplayComponent;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Point;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;
import eu.fenteno.mw.shapes.util.signpath.SignAreas;
import eu.fenteno.testing.ShadowBitmapSurfaceView;
import eu.fenteno.testing.Surfaces;

/**
 * The mini games played to their end through their activities, started as the app starts them,
 * with touches on their views. The threads' state is read only to know where to touch. NATIVE
 * graphics, because the threads map touches through their canvas matrix.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamesTest {

    /**
     * The char codes of A and B, passed on as the program the games lead back to.
     */
    private static final int[] PROGRAM = {65, 66};
    private static final String MODULE = ModuleConfiguration.MODULE_CHAR_EN.toId();
    private static final Duration WAIT = Duration.ofSeconds(5);

    private Context context;
    /**
     * The score component seen by the last leadOn; assertScoreStored compares against it.
     */
    private Object shownNote;

    @Before
    public void loadRepo() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SignRepo.getInstance(context.getAssets().open("shapes/char_lat_light.prop"), false);
    }

    @After
    public void resetRepo() {
        SignRepo.setInstance(null);
    }

    @Test
    public void b15TilesSlidIntoPlaceSolveThePuzzle() {
        // from the mini-game welcome screen after a traced letter, full version
        ActivityController<B15Activity> c = start(B15Activity.class, welcomeExtras(true));
        View view = Surfaces.first(c.get());
        Object thread = Surfaces.first(c.get()).getThread();
        // The puzzle is solved only through touches on the view; the thread's fields only say
        // where to touch.
        solveOnTheRing(view, thread);

        Intent next = leadOn(c, view, thread);
        assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(PROGRAM, next.getIntArrayExtra("charProgram"));
        assertTrue(next.getBooleanExtra("fullContent", false));
        assertEquals(MODULE, next.getStringExtra("selectedModuleId"));
        // Game 2 at EASY; the intent came from the welcome screen with full content.
        assertScoreStored(c, 2, GameDifficulty.EASY);
    }

    @Test
    public void b15LevelChangedWhileTheGradeShowsDealsAPuzzleThatCountsOnlyItsOwnMoves() {
        // animations in looper time, as a device shows them, so the grade shows until it is complete
        ShadowChoreographer.setPaused(true);
        ActivityController<B15Activity> c = start(B15Activity.class, welcomeExtras(true));
        View view = Surfaces.first(c.get());
        Object thread = Surfaces.first(c.get()).getThread();
        solveOnTheRing(view, thread);
        Surfaces.until(() -> get(thread, "noteDisplayComponent") != null
                && ((NoteDisplayComponent) get(thread, "noteDisplayComponent")).isDisplayCompleted(), WAIT);

        // the new puzzle's shuffle (a second one if the first walk ended solved) starts nothing
        Object finished = get(thread, "pieceMoveAnimator");
        // An identity set, so each animator is counted once however often it is polled.
        Set<Object> shuffles = Collections.newSetFromMap(new IdentityHashMap<>());
        find(c.get().getWindow().getDecorView(), Spinner.class).setSelection(GameDifficulty.NORMAL.ordinal());
        Surfaces.until(() -> {
            Object animator = get(thread, "pieceMoveAnimator");
            if (animator != finished) {
                shuffles.add(animator);
            }
            // Done once at least one shuffle ran, no tile moves and the new layout is not solved.
            return !shuffles.isEmpty() && !animating(thread) && !solved(thread);
        }, Duration.ofSeconds(10));
        // A level change while the grade shows starts no activity and removes the grade.
        assertNull(shadowOf(c.get()).peekNextStartedActivity());
        assertNull(get(thread, "noteDisplayComponent"));

        // its grade counts its own shuffle steps and moves: the shuffles' ends, then a tile slid
        assertEquals(((HistoryAnimator<?>) get(thread, "pieceMoveAnimator")).getHistorySize(),
                get(thread, "shuffleMovesCount"));
        // Each shuffle animator's end counts as one move, so moves equal shuffles before the
        // child's first slide.
        assertEquals(shuffles.size(), get(thread, "moveCount"));
        Point gap = (Point) get(get(thread, "emptyPiece"), "pos");
        // A tile beside the gap in the same row: the one left of it, or the one right of it when
        // the gap is in column 0.
        slide(view, thread, new Point(gap.x == 0 ? 1 : gap.x - 1, gap.y));
        assertEquals(shuffles.size() + 1, get(thread, "moveCount"));
        // Reset so that later tests run animations as usual.
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void furzBombeLetterIsRebuiltAfterTheBang() {
        // from the drawer: no char program
        Intent drawer = new Intent();
        drawer.putExtra("selectedModuleId", MODULE);
        ActivityController<FurzBombeActivity> c = start(FurzBombeActivity.class, drawer);
        View view = Surfaces.first(c.get());
        Object thread = Surfaces.first(c.get()).getThread();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() * 0.8f;

        // The first tap places the bomb; the second, at the same point, sets it off.
        touchUntil(() -> Surfaces.tap(view, x, y), () -> "BOMB_PLACED".equals(progress(thread)));
        touchUntil(() -> Surfaces.tap(view, x, y), () -> !"BOMB_PLACED".equals(progress(thread)));
        Surfaces.until(() -> "RECOVERY".equals(progress(thread)), WAIT);

        List<?> pieces = (List<?>) get(thread, "pieces");
        List<?> targets = (List<?>) get(thread, "brokenSign");
        Set<?> placed = (Set<?>) get(thread, "placedPieces");
        // Already placed pieces are skipped; each other piece is dragged from its start to its
        // target's start, held at both ends.
        for (int i = 0; i < pieces.size(); i++) {
            if (placed.contains(pieces.get(i))) {
                continue;
            }
            final int piece = i;
            final int placedBefore = placed.size();
            touchUntil(() -> {
                float[] from = signToView(view, ((ComparableShape) pieces.get(piece)).getStart());
                float[] to = signToView(view, ((ComparableShape) targets.get(piece)).getStart());
                Surfaces.stroke(view, from, from, to, to, to);
            }, () -> placed.size() > placedBefore || !"RECOVERY".equals(progress(thread)));
        }

        Intent next = leadOn(c, view, thread);
        assertEquals(FurzBombeActivity.class.getName(), next.getComponent().getClassName());
        // Started without a program, the game restarts itself without one and without full
        // content.
        assertNull(next.getIntArrayExtra("charProgram"));
        assertFalse(next.getBooleanExtra("fullContent", true));
        assertEquals(MODULE, next.getStringExtra("selectedModuleId"));
        assertScoreStored(c, 1, GameDifficulty.EASY);
    }

    @Test
    public void memoryPairsFoundStayOpenAMismatchTurnsBackAndANewLevelStartsAfresh() {
        ActivityController<MemoryActivity> c = start(MemoryActivity.class, welcomeExtras(false));
        View view = Surfaces.first(c.get());
        Object thread = Surfaces.first(c.get()).getThread();
        Surfaces.until(() -> dealt(thread), WAIT);
        List<?> cards = (List<?>) get(thread, "cards");
        List<?> openCards = (List<?>) get(thread, "currentOpenCards");

        // a mismatched pair stays open about a second, then starts to turn back; a tap turns it at
        // once, a second one before the looper ran too (animations in looper time, which otherwise
        // jumps to their ends)
        Object first = cards.get(0);
        // Signs are compared by identity: the first card whose sign object is another one.
        Object other = cards.stream().filter(k -> get(k, "sign") != get(first, "sign")).findFirst().get();
        ShadowChoreographer.setPaused(true);
        turnPair(view, thread, first, other);
        Surfaces.run(Duration.ofMillis(300));
        // 300 ms after the pair turned, both cards are still open.
        assertEquals(2, openCards.size());
        Surfaces.until(((List<?>) get(thread, "openCardAnimators"))::isEmpty, WAIT);
        tapCard(view, thread, first);
        // Two taps in a row before the looper runs; both land while the pair is turning back.
        tapCard(view, thread, first);
        // 500 ms is enough for the pair to close once tapped.
        Surfaces.until(openCards::isEmpty, Duration.ofMillis(500));
        ShadowChoreographer.setPaused(false);
        assertFalse((Boolean) get(first, "open"));
        assertFalse((Boolean) get(other, "open"));
        // With the mismatch closed, every pair is found at its first try, so nothing stays in the
        // open list.
        findPairs(view, thread);
        assertEquals(0, openCards.size());

        // a level change while the score shows deals afresh, and one while a card is turned deals
        // with none turned: a card turns, a perfect game grades 100
        Surfaces.until(() -> get(thread, "noteDisplayComponent") != null, WAIT);
        Spinner spinner = find(c.get().getWindow().getDecorView(), Spinner.class);
        spinner.setSelection(GameDifficulty.NORMAL.ordinal());
        // NORMAL deals 8 cards and HARD deals 12, so the card count shows the new deal.
        Surfaces.until(() -> dealt(thread) && ((List<?>) get(thread, "cards")).size() == 8, WAIT);
        Object turned = ((List<?>) get(thread, "cards")).get(0);
        // One card turned, then the level changes under it.
        touchUntil(() -> tapCard(view, thread, turned), () -> openCards.size() == 1);
        spinner.setSelection(GameDifficulty.HARD.ordinal());
        Surfaces.until(() -> dealt(thread) && ((List<?>) get(thread, "cards")).size() == 12, WAIT);
        findPairs(view, thread);
        assertNull(shadowOf(c.get()).peekNextStartedActivity());

        Intent next = leadOn(c, view, thread);
        // A game with every pair found at its first try after the change is graded 1, shown as
        // 100%.
        assertEquals(1f, get(shownNote, "finalNote"));
        assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(PROGRAM, next.getIntArrayExtra("charProgram"));
        assertEquals(MODULE, next.getStringExtra("selectedModuleId"));
        // Game 0 at the level it ended at, HARD, with one try.
        assertScoreStored(c, 0, GameDifficulty.HARD);
    }

    @Test
    public void spinnerRestartsWithLettersForTheDifficultyAndUpGoesHome() {
        // A stored NORMAL game with 5 tries at 40% makes NORMAL the level the game starts at.
        played(0, GameDifficulty.NORMAL, 5, 40);
        ActivityController<MemoryActivity> c = start(MemoryActivity.class, welcomeExtras(false));
        Object thread = Surfaces.first(c.get()).getThread();
        Surfaces.until(() -> dealt(thread) && find(c.get().getWindow().getDecorView(), Spinner.class) != null, WAIT);
        Spinner spinner = find(c.get().getWindow().getDecorView(), Spinner.class);
        assertEquals(GameDifficulty.NORMAL.ordinal(), spinner.getSelectedItemPosition());

        spinner.setSelection(GameDifficulty.HARD.ordinal());
        // HARD chooses 6 letters, so 12 cards.
        Surfaces.until(() -> ((List<?>) get(thread, "signs")).size() == 6
                && (Boolean) get(thread, "signsInitialized") && ((List<?>) get(thread, "cards")).size() == 12, WAIT);
        assertEquals(GameDifficulty.HARD, get(c.get(), "nextDifficulty"));

        // the new letters, not the first ones, come back after a pause
        List<Integer> chosen = charCodes(thread);
        // A pause and resume must not deal the first letters again or go back to the first level.
        c.pause().resume();
        assertEquals(chosen, charCodes(thread));
        assertEquals(GameDifficulty.HARD, get(c.get(), "nextDifficulty"));

        // The home button leads up to sign selection.
        shadowOf(c.get()).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SignSelectionActivity.class.getName(),
                context.getPackageManager().resolveActivity(home, 0).activityInfo.name);
    }

    @Test
    public void soundPlayerIsMadeAnewByResetAfterItsRelease() {
        BookvaMediaPlayer player = new BookvaMediaPlayer();
        player.init(context);
        // as on a device, a released player refuses a reset
        shadowOf((MediaPlayer) get(player, "mediaPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.release();
        // reset must recover from the release and leave a player in IDLE.
        player.reset();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf((MediaPlayer) get(player, "mediaPlayer")).getState());
    }

    @Test
    public void nextDifficultyFollowsProgress() throws Exception {
        Activity a = Robolectric.buildActivity(MemoryActivity.class, welcomeExtras(false)).create().get();
        Method next = AbstractGameActivity.class.getDeclaredMethod("calculateNextDifficulty");
        next.setAccessible(true);
        // Each row: the stored level, tries and average percent, and the exact set of levels the
        // method may return.
        Object[][] cases = {
                // level played, tries, avg %, difficulties that may follow
                {null, 0, 0, EnumSet.of(GameDifficulty.EASY)},
                {GameDifficulty.NORMAL, 10, 0, EnumSet.of(GameDifficulty.NORMAL)},
                {GameDifficulty.EASY, 11, 49, EnumSet.of(GameDifficulty.EASY)},
                {GameDifficulty.HARD, 11, 49, EnumSet.of(GameDifficulty.HARD, GameDifficulty.NORMAL)},
                {GameDifficulty.NORMAL, 11, 50, EnumSet.of(GameDifficulty.NORMAL, GameDifficulty.HARD)},
                {GameDifficulty.HARD, 11, 90, EnumSet.of(GameDifficulty.HARD, GameDifficulty.NORMAL)},
        };
        for (Object[] k : cases) {
            // Each case starts from empty preferences, so no row sees another's progress.
            context.getSharedPreferences("BookvaProps", 0).edit().clear().commit();
            if (k[0] != null) {
                played(0, (GameDifficulty) k[0], (Integer) k[1], (Integer) k[2]);
            }
            Set<GameDifficulty> seen = EnumSet.noneOf(GameDifficulty.class);
            // The method may choose at random; 200 calls are expected to show every level it can
            // return, and no other.
            for (int i = 0; i < 200; i++) {
                seen.add((GameDifficulty) next.invoke(a));
            }
            assertEquals(Arrays.toString(k), k[3], seen);
        }
    }

    // --- starting and leading on ---

    private static Intent welcomeExtras(boolean fullContent) {
        // as the mini-game welcome screen passes them on
        Intent intent = new Intent();
        intent.putExtra("selectedModuleId", MODULE);
        intent.putExtra("charProgram", PROGRAM);
        intent.putExtra("selectedChar", -1);
        intent.putExtra("fullContent", fullContent);
        return intent;
    }

    private <A extends Activity> ActivityController<A> start(Class<A> game, Intent extras) {
        // The extras are copied into an intent that names the game, as the welcome screen starts
        // it.
        ActivityController<A> c = Robolectric.buildActivity(game, new Intent(context, game).putExtras(extras)).setup();
        // Surfaces are created only after setup, as on a device.
        Surfaces.create(c.get());
        return c;
    }

    /**
     * Waits for the score, then a tap (down and up) on it leads on; returns the started intent. It
     * leads on once: not again at the up, nor at a tap after FurzBombe, without sounds, led on at
     * its last piece's release, before its score showed.
     */
    private Intent leadOn(ActivityController<?> c, View view, Object thread) {
        // Returns early also when the game led on before any score showed, as FurzBombe does.
        Surfaces.until(() -> get(thread, "noteDisplayComponent") != null
                || shadowOf(c.get()).peekNextStartedActivity() != null, WAIT);
        shownNote = get(thread, "noteDisplayComponent");
        // The tap is in the top left corner at (10, 10), away from the game's pieces.
        touchUntil(() -> Surfaces.tap(view, 10, 10), () -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        Surfaces.run(Duration.ofMillis(100));
        // A second intent would mean the game led on twice.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        return next;
    }

    /** One score is stored for the game at the level when it pauses, the shown one's percentage. */
    private void assertScoreStored(ActivityController<?> c, int gameId, GameDifficulty level) {
        // The score is stored only at pause.
        c.pause();
        LevelProgress p = AbstractProperties.getPropertiesInstance(
                context.getSharedPreferences("BookvaProps", 0), SignRepo.getInstance())
                .getGameLevelProgress(gameId, level);
        assertEquals(1, p.getTotalTries());
        if (shownNote != null) {
            // The shown fraction as a rounded percentage: 0.875 is stored as 88.
            assertEquals(Math.round((Float) get(shownNote, "finalNote") * 100), p.getAvgSuccessPercent());
        }
    }

    /**
     * Stores progress for the game and level as if it had been played, through the app's own
     * properties.
     */
    private void played(int gameId, GameDifficulty difficulty, int tries, int percent) {
        SharedPreferences prefs = context.getSharedPreferences("BookvaProps", 0);
        BaseProperties props = AbstractProperties.getPropertiesInstance(prefs, SignRepo.getInstance());
        LevelProgress progress = new LevelProgress();
        progress.setTotalTries(tries);
        progress.setAvgSuccessPercent(percent);
        props.setGameLevelProgress(gameId, difficulty, progress);
        props.save(prefs);
    }

    /** Touches again, as a child would, while the game has not reacted (a frame may miss a touch). */
    private static void touchUntil(Runnable touch, Callable<Boolean> reacted) {
        AssertionError missed = null;
        // Three touches at most, each waited on for 2 s; the last miss is what fails the test.
        for (int i = 0; i < 3; i++) {
            touch.run();
            try {
                Surfaces.until(reacted, Duration.ofSeconds(2));
                return;
            } catch (AssertionError e) {
                missed = e;
            }
        }
        throw missed;
    }

    // --- where to touch ---

    /**
     * Waits for the shuffle to end, then solves: EASY is 2x2, and moving the gap round the ring of
     * cells passes every layout, the solved one too.
     */
    private static void solveOnTheRing(View view, Object b15Thread) {
        Surfaces.until(() -> (Boolean) get(b15Thread, "shuffled") && !animating(b15Thread) && !solved(b15Thread),
                Duration.ofSeconds(10));
        // Cells in order around the 2x2 board; the gap always lies on this ring.
        Point[] ring = {new Point(0, 0), new Point(1, 0), new Point(1, 1), new Point(0, 1)};
        while (!solved(b15Thread)) {
            Point gap = (Point) get(get(b15Thread, "emptyPiece"), "pos");
            // The tile in the next cell of the ring slides into the gap, so the gap walks round
            // the ring one step at a time.
            slide(view, b15Thread, ring[(Arrays.asList(ring).indexOf(gap) + 1) % ring.length]);
        }
    }

    /** Flings the tile into the gap beside it and waits until it has moved there. */
    private static void slide(View view, Object b15Thread, Point tile) {
        Point gap = (Point) get(get(b15Thread, "emptyPiece"), "pos");
        float[] from = tileCentre(view, b15Thread, tile);
        float[] to = tileCentre(view, b15Thread, gap);
        // The fling passes the midpoint between the tile and the gap.
        touchUntil(() -> Surfaces.stroke(view, from, new float[]{(from[0] + to[0]) / 2, (from[1] + to[1]) / 2}, to),
                () -> !gap.equals(get(get(b15Thread, "emptyPiece"), "pos")) && !animating(b15Thread));
    }

    private static boolean animating(Object b15Thread) {
        Animator a = (Animator) get(b15Thread, "pieceMoveAnimator");
        // An animator that has finished is no longer started, so a spent animator does not count.
        return a != null && a.isStarted();
    }

    /**
     * Solved when every piece is at its right position; position objects are compared with equals.
     */
    private static boolean solved(Object b15Thread) {
        for (Object piece : (List<?>) get(b15Thread, "pieces")) {
            if (!get(piece, "pos").equals(get(piece, "rightPos"))) {
                return false;
            }
        }
        return true;
    }

    private static float[] tileCentre(View view, Object b15Thread, Point cell) {
        // Cell sizes are in the thread's sign box units; padding 0.1 is the one the puzzle's
        // canvas is given.
        float x = (Float) get(b15Thread, "pieceDimX") * (cell.x + 0.5f);
        float y = (Float) get(b15Thread, "pieceDimY") * (cell.y + 0.5f);
        return toView(view, 0.1f, x, y);
    }

    private static String progress(Object gameThread) {
        return get(gameThread, "progress").toString();
    }

    private static float[] signToView(View view, eu.fenteno.mw.shapes.PointF p) {
        // Pieces of FurzBombe are mapped with a padding of 0.32, the one its canvas is given.
        return toView(view, 0.32f, p.x, p.y);
    }

    /** A point of the sign box to view pixels, as the thread's canvas matrix maps it. */
    private static float[] toView(View view, float padding, float x, float y) {
        SignDrawUtils.Transformation t = SignDrawUtils.getSignTransformation(
                new RectF(0, 0, view.getWidth(), view.getHeight()), padding, padding, SignDrawUtils.H2W_RATIO);
        // A worked case: xPadding 20 and densityX 100 put x = 0.5 at 70 px.
        return new float[]{t.xPadding + t.densityX * x, t.yPadding + t.densityY * y};
    }

    /** The cards are dealt and the frame that dealt them is over (a touch or reset in it is lost). */
    private static boolean dealt(Object memoryThread) {
        // A touch or reset during the dealing frame would be lost, so the frame must be over
        // before a tap.
        return (Boolean) get(memoryThread, "signsInitialized") && !(Boolean) get(memoryThread, "currentPositionChanged");
    }

    /** Turns every pair of the dealt memory cards, each pair at its first try. */
    private static void findPairs(View view, Object thread) {
        List<?> cards = (List<?>) get(thread, "cards");
        for (Object card : cards) {
            for (Object twin : cards) {
                // A pair is turned only while its first card is closed, so each pair is turned
                // once.
                if (twin != card && get(twin, "sign") == get(card, "sign") && !(Boolean) get(card, "open")) {
                    turnPair(view, thread, card, twin);
                    assertTrue((Boolean) get(card, "open"));
                    assertTrue((Boolean) get(twin, "open"));
                }
            }
        }
    }

    /** Turns two memory cards and waits until they stay open or are about to turn back. */
    private static void turnPair(View view, Object thread, Object first, Object second) {
        List<?> openAnimators = (List<?>) get(thread, "openCardAnimators");
        // The second card is tapped only once the first has fully opened.
        touchUntil(() -> tapCard(view, thread, first), () -> openAnimators.size() == 1
                && ((ValueAnimator) openAnimators.get(0)).getAnimatedFraction() == 1f);
        // A match empties the open list; a mismatch puts the thread into CLOSING.
        touchUntil(() -> tapCard(view, thread, second), () -> ((List<?>) get(thread, "currentOpenCards")).isEmpty()
                || "CLOSING".equals(progress(thread)));
    }

    /**
     * A tap whose DOWN and UP the thread takes before the main looper runs on: under Robolectric an
     * animation may run to its end in one looper step, and a later UP would turn a card anew.
     */
    private static void tapCard(View view, Object thread, Object card) {
        Point pos = (Point) get(card, "pos");
        eu.fenteno.mw.shapes.PointF centre = ((SignAreas) get(thread, "signAreas")).getArea(pos.x, pos.y).getCenter();
        // Both events share one time, so the thread takes them as a single tap.
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, centre.x, centre.y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        long end = System.currentTimeMillis() + 2000;
        // Waits, on wall time for up to 2 s, until the thread has taken the tap.
        while ((Boolean) get(thread, "currentPositionChanged") && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    private static List<Integer> charCodes(Object thread) {
        List<Integer> codes = new ArrayList<>();
        for (Object sign : (List<?>) get(thread, "signs")) {
            codes.add(((Sign) sign).getCharCode());
        }
        return codes;
    }

    /**
     * Depth-first: the first match in the view tree, or null when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object get(Object o, String name) {
        // Walks up the class chain, since many fields are declared in base classes.
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // No class in the chain declares the field.
        throw new AssertionError("no field " + name);
    }
}
