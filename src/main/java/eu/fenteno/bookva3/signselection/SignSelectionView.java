/*
 * Surface view for sign selection that hands its drawing to a SignSelectionThread. The base class
 * asks createViewThread for that thread, and it is built here from the holder, the context, a new
 * Handler and this view.
 */
package eu.fenteno.bookva3.signselection;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;

public class SignSelectionView extends BaseSurfaceView<SignSelectionThread> {

    public SignSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SignSelectionThread createViewThread(SurfaceHolder holder, SignSelectionThread thread) {
        // The thread passed in is ignored and a new one is built on each call. new Handler() binds
        // to the Looper of the thread that calls this method.
        return new SignSelectionThread(holder, getContext(), new Handler(), this);
    }
}
