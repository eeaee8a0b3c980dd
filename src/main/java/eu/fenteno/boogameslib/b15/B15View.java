package eu.fenteno.boogameslib.b15;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;

/**
 * Surface view whose thread draws the B15 sliding puzzle.
 */
public class B15View extends BaseSurfaceView<B15ViewThread> implements SurfaceHolder.Callback {

    protected static final String TAG = "B15View";

    public B15View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected B15ViewThread createViewThread(SurfaceHolder holder, B15ViewThread oldThread) {
        return new B15ViewThread(holder, getContext(), new Handler(), this);
    }
}
