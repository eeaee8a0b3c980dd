/*
 * Surface view that delegates its drawing to a ModuleItemViewThread. Each createViewThread call
 * builds a new thread with a Handler bound to the calling thread's looper, and the old thread is
 * not reused.
 */
package eu.fenteno.bookva3.modules;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;

public class ModuleItemView extends BaseSurfaceView<ModuleItemViewThread> implements SurfaceHolder.Callback {
    protected static final String TAG = "ModuleItemView";

    public ModuleItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ModuleItemViewThread createViewThread(final SurfaceHolder holder, final ModuleItemViewThread oldThread) {
        return new ModuleItemViewThread(holder, getContext(), new Handler(), this);
    }
}
