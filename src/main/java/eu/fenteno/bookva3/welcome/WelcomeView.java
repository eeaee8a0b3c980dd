/*
 * Surface view for the welcome screen whose only own code supplies the drawing thread, which
 * BaseSurfaceView asks for through createViewThread with the surface holder and any previous
 * thread.
 */
package eu.fenteno.bookva3.welcome;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;

public class WelcomeView extends BaseSurfaceView<WelcomeViewThread> implements SurfaceHolder.Callback {

    protected static final String TAG = "WelcomeView";

    public WelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected WelcomeViewThread createViewThread(SurfaceHolder surfaceHolder, WelcomeViewThread oldViewThread) {
        // A new thread is built each time and oldViewThread is ignored; the Handler binds to the
        // looper of the thread making this call, which is where the text animator is started.
        return new WelcomeViewThread(surfaceHolder, getContext(), new Handler(), this);
    }
}
