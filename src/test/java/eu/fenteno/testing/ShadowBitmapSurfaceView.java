package eu.fenteno.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceHolder hands out no canvas; this one draws on a bitmap of the view's size,
 * as a device's surface would, and can tell its callbacks that the surface is there.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

    /**
     * There is one holder per view, so getHolder and getBitmapHolder give the same object, and
     * callbacks added through the view are the ones create() calls.
     */
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public BitmapSurfaceHolder getBitmapHolder() {
        return holder;
    }

    public class BitmapSurfaceHolder extends FakeSurfaceHolder {
        private Bitmap bitmap;

        /** Creates the surface: its callbacks (the view, which starts its thread) are told. */
        public void create() {
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
                // Each callback gets surfaceChanged right after surfaceCreated, with the size, as
                // on a device.
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width(), height());
            }
        }

        private int width() {
            // A view that has not been laid out reports 0; 480 x 800 stands in as the surface
            // size.
            return realView.getWidth() > 0 ? realView.getWidth() : 480;
        }

        private int height() {
            return realView.getHeight() > 0 ? realView.getHeight() : 800;
        }

        @Override
        public synchronized Canvas lockCanvas() {
            // The bitmap is made on the first lock and kept, so its size is fixed then and each
            // frame draws over the last.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is ignored; the whole bitmap is handed out.
            return lockCanvas();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width(), height());
        }

        /** A copy of what was drawn so far, or null before the first frame. */
        public synchronized Bitmap snapshot() {
            // The copy is taken so that later frames leave the returned bitmap unchanged.
            return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
