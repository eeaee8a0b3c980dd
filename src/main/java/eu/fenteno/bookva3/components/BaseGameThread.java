/*
 * Subclass of the library game thread that adds nothing, passing the surface holder, context,
 * handler and view straight through.
 */
package eu.fenteno.bookva3.components;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;

public abstract class BaseGameThread extends eu.fenteno.boogameslib.BaseGameThread {

    public BaseGameThread(SurfaceHolder surfaceHolder, Context context, Handler handler, BaseSurfaceView view) {
        super(surfaceHolder, context, handler, view);
    }

}
