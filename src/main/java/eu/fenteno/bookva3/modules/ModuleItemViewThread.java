/*
 * Draws a preview of a module: a light grey background and the first three main signs at most,
 * each in its own third of the width on a white panel. Each sign is stroked twice, an orange outer
 * pass and then a white one. run polls every 20 ms and draws only while redrawRequired or
 * currentPositionChanged is set. init sets redrawRequired so one frame is drawn. setSignRepo must
 * be called before that frame, because doRun reads signRepo directly.
 */
package eu.fenteno.bookva3.modules;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.view.SurfaceHolder;

import eu.fenteno.bookva3.components.BaseGameThread;
import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mogulib2.ui.surface.BaseSurfaceView;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;

public class ModuleItemViewThread extends BaseGameThread {
    private static final String TAG = "ModuleItemViewThread";

    private SignRepo signRepo;
    private Paint signPaint;
    private Paint outerSignPaint;

    public ModuleItemViewThread(final SurfaceHolder surfaceHolder, final Context context, final Handler handler,
            final BaseSurfaceView parentView) {
        super(surfaceHolder, context, handler, parentView);
    }

    @Override
    protected void initPaints() {
        signPaint = new Paint();
        signPaint.setAntiAlias(true);
        signPaint.setARGB(200, 255, 255, 255);
        signPaint.setStrokeWidth(0.35f / parentView.getResources().getDisplayMetrics().density);
        signPaint.setStyle(Paint.Style.STROKE);
        signPaint.setStrokeCap(Paint.Cap.ROUND);

        outerSignPaint = new Paint(signPaint);
        outerSignPaint.setARGB(200, 230, 122, 0);
        // The outer stroke is 2.2 times wider and is drawn first, so an orange rim shows around
        // the white stroke.
        outerSignPaint.setStrokeWidth(signPaint.getStrokeWidth() * 2.2f);
    }

    @Override
    public final void run() {
        try {
            Log.d(TAG, TAG + ": run()");
            init();
            while(running) {
                if(redrawRequired || currentPositionChanged) {
                    doRun();
                }
                // A positive softStopTime schedules onSoftStop once that wall-clock time has
                // passed.
                if(softStopTime > 0 && System.currentTimeMillis() > softStopTime) {
                    onSoftStop();
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs on interruption as well, so the thread always marks itself stopped and releases
            // its resources.
            running = false;
            release();
        }
    }

    @Override
    protected void init() {
        super.init();
        redrawRequired = true;
    }

    protected void doRun() throws InterruptedException {
        Canvas c = null;
        try {
            c = surfaceHolder.lockCanvas(null);
            // lockCanvas gives null while the surface is unavailable. The finally block still
            // clears both flags, so this frame is not retried until a flag is set again.
            if(c == null) return;
            Log.d(TAG, "Drawing module item view: " + c.getClipBounds());
            synchronized (surfaceHolder) {
                c.drawARGB(255, 220, 220, 220);
                Sign[] signs = signRepo.getAllSignsMain();
                // Integer division: a width of 1000 gives 333-pixel areas and leaves 1 pixel
                // unused at the right.
                int signAreaWidth = c.getWidth() / 3;
                for (int i = 0; i < signs.length && i < 3; i++) {
                    drawSign(new RectF(signAreaWidth * i, 0, signAreaWidth * (i + 1), c.getHeight()),
                            c, signPaint, signs[i]);
                }
            }
        } finally {
            if (c != null) {
                surfaceHolder.unlockCanvasAndPost(c);
            }
            // The flags are cleared only after posting, so a request made during drawing is lost.
            currentPositionChanged = false;
            redrawRequired = false;
        }
    }

    private void drawSign(final RectF area, final Canvas c, final Paint p, final Sign sign) {
        Matrix transformationMatrix = SignDrawUtils
                .getSignTransformationMatrix(new android.graphics.RectF(area.leftTop.x, area.leftTop.y,
                        area.rightBottom.x, area.rightBottom.y), 0.10f);

        // save and restore keep this sign's matrix and clip from affecting the next sign.
        c.save();
        // setMatrix replaces the canvas matrix rather than combining with it.
        c.setMatrix(transformationMatrix);
        PointF leftPoint = mapPoint(area.leftTop, c);
        PointF rightPoint = mapPoint(area.rightBottom, c);

        // The clip is taken from the area corners as mapped through mapPoint, which limits the
        // white fill below to the sign's panel.
        c.clipRect(rightPoint.x - (rightPoint.x - leftPoint.x), leftPoint.y, rightPoint.x, rightPoint.y);
        c.drawARGB(255, 255, 255, 255);

        SignDrawUtils.drawShapes(sign.getShapeList(), c, outerSignPaint);
        SignDrawUtils.drawShapes(sign.getShapeList(), c, p);
        c.restore();
    }

    public void setSignRepo(SignRepo signRepo) {
        this.signRepo = signRepo;
    }
}
