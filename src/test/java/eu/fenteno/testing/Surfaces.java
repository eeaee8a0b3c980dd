package eu.fenteno.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;

/**
 * Runs the app's surface views as a device does: their surfaces get a canvas (see
 * {@link ShadowBitmapSurfaceView}), their threads start, and the main looper runs beside them.
 */
public final class Surfaces {

    private Surfaces() {
    }

    /** Creates the surface of every surface view of the activity, which starts their threads. */
    public static void create(Activity activity) {
        create(activity.getWindow().getDecorView());
    }

    private static void create(View view) {
        // The children of a surface view are not searched.
        if (view instanceof BaseSurfaceView) {
            holder(view).create();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                create(group.getChildAt(i));
            }
        }
    }

    /** The first surface view of the activity. */
    public static BaseSurfaceView<?> first(Activity activity) {
        return first(activity.getWindow().getDecorView());
    }

    private static BaseSurfaceView<?> first(View view) {
        if (view instanceof BaseSurfaceView) {
            return (BaseSurfaceView<?>) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BaseSurfaceView<?> found = first(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Tells the view its surface is gone, which stops its thread. */
    public static void destroy(BaseSurfaceView<?> view) {
        // The view is passed the same holder it drew on.
        view.surfaceDestroyed(holder(view));
    }

    public static ShadowBitmapSurfaceView.BitmapSurfaceHolder holder(View view) {
        // The cast fails unless ShadowBitmapSurfaceView is the configured shadow of SurfaceView.
        return ((ShadowBitmapSurfaceView) Shadow.extract(view)).getBitmapHolder();
    }

    /** Lets the threads and the main looper run for about this long of real and of looper time. */
    public static void run(Duration duration) {
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs as {@link #run} until the condition holds; fails after the time-out. */
    public static void until(Callable<Boolean> condition, Duration timeout) {
        long end = System.currentTimeMillis() + timeout.toMillis();
        try {
            while (!condition.call()) {
                // The condition is checked first, so one that already holds passes without a step.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Condition not reached in " + timeout);
                }
                step();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void step() {
        // idleFor moves the paused main looper's clock, and the sleep gives the view threads real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** A finger's stroke on the view through the given points, in view pixels. */
    public static void stroke(View view, float[]... points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point is a down, the last an up and the rest moves. A single point would
            // give a down with no up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share the down time and lie 10 ms apart.
            MotionEvent event = MotionEvent.obtain(down, down + i * 10L, action, points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            // Lets the view thread handle each event before the next one.
            run(Duration.ofMillis(30));
        }
    }

    /** A tap on the view at the point, in view pixels. */
    public static void tap(View view, float x, float y) {
        stroke(view, new float[]{x, y}, new float[]{x, y});
    }

    /** Saves what the view's surface shows as a PNG; returns the bitmap. */
    public static Bitmap save(View view, File file) throws IOException {
        // The view must have drawn a frame first; before that snapshot gives null.
        Bitmap bitmap = holder(view).snapshot();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }
}
