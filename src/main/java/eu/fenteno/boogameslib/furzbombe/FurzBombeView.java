/*
 * Surface view that hosts the furzbombe drawing thread. When the base view asks for a thread, it
 * always builds a new one and ignores the old thread. The new Handler is bound to the looper of
 * the thread that calls it.
 */
package eu.fenteno.boogameslib.furzbombe;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;

public class FurzBombeView extends BaseSurfaceView<FurzBombeViewThread> implements SurfaceHolder.Callback {

    protected static final String TAG = "FurzBombeView";

    public FurzBombeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected FurzBombeViewThread createViewThread(SurfaceHolder holder, FurzBombeViewThread oldThread) {
        return new FurzBombeViewThread(holder, getContext(), new Handler(), this);
    }

    /**
     * Forwards the progress to whatever thread getThread currently returns.
     */
    public void setLevelProgress(LevelProgress progress) {
        getThread().setLevelProgress(progress);
    }
}
