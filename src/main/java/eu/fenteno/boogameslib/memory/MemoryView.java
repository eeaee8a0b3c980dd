/*
 * Surface view that hosts the memory drawing thread. Every thread request builds a fresh thread,
 * ignoring the old one, with a Handler on the calling thread's looper.
 */
package eu.fenteno.boogameslib.memory;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;

public class MemoryView extends BaseSurfaceView<MemoryViewThread> implements SurfaceHolder.Callback {

    protected static final String TAG = "MemoryView";

    public MemoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected MemoryViewThread createViewThread(SurfaceHolder holder, MemoryViewThread oldThread) {
        return new MemoryViewThread(holder, getContext(), new Handler(), this);
    }

    /**
     * Goes to the thread current at call time.
     */
    public void setLevelProgress(LevelProgress progress) {
        getThread().setLevelProgress(progress);
    }
}
