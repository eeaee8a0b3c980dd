/*
 * Surface view that makes a new DrawViewThread for each surface holder and logs every touch event
 * before the base class handles it.
 */
package eu.fenteno.bookva3.drawview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;
import eu.fenteno.mogulib2.util.Log;

/**
 * Draw view
 */
public class DrawView extends BaseSurfaceView<DrawViewThread> implements SurfaceHolder.Callback {

    protected static final String TAG = "DrawView";

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Create view thread
     *
     * @param surfaceHolder
     * @return view thread
     */
    protected DrawViewThread createViewThread(SurfaceHolder surfaceHolder, DrawViewThread oldViewThread) {
        // The old thread is ignored, so every call creates a fresh thread with a new Handler bound
        // to the calling thread.
        return new DrawViewThread(surfaceHolder, getContext(), new Handler(), this);
    }

    /**
     * Consume touch event
     *
     * @param event
     */
    protected boolean consumeTouchEvent(MotionEvent event) {
        // Logs at debug level, then returns the base class result unchanged.
        Log.d(TAG, "consumeTouchEvent: " + event);
        return super.consumeTouchEvent(event);
    }

}
