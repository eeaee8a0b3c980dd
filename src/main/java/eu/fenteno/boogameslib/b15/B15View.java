/*
 * Shows the B15 puzzle on a surface drawn by a B15ViewThread and turns touches into gestures.
 * Touch events reach the GestureDetector through consumeTouchEvent, and only a fling is forwarded,
 * to whichever thread getThread returns at that moment.
 */
package eu.fenteno.boogameslib.b15;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;

/**
 * Surface view whose thread draws the B15 sliding puzzle; a fling on it slides a tile.
 */
public class B15View extends BaseSurfaceView<B15ViewThread> implements SurfaceHolder.Callback {

    protected static final String TAG = "B15View";

    private final GestureDetector gestureDetector;

    public B15View(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return getThread().onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    @Override
    protected B15ViewThread createViewThread(SurfaceHolder holder, B15ViewThread oldThread) {
        // oldThread is ignored: each call builds a fresh thread with a new Handler bound to the
        // looper of the calling thread.
        return new B15ViewThread(holder, getContext(), new Handler(), this);
    }

    @Override
    protected boolean consumeTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
