package eu.fenteno.mogulib2.svg;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import eu.fenteno.svglib.PathStyle;
import eu.fenteno.svglib.SvgReaderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * SVGReader-Listener which draws the given SVG-Path instructions directly on a canvas.
 */
public class SvgCanvasListener implements SvgReaderListener {

    /**
     * log tag
     */
    private static final String TAG = "SvgCanvasListener";

    /**
     * The current path, which is filled in the events from the SVG reader.
     */
    private PathData currentPath;

    /**
     * An optional base stroke paint. If not given, the style information from the SVG
     * will be used.
     */
    private Paint baseStrokePaint;

    /**
     * An optional base fill paint. If not given, the style information from the SVG
     * will be used.
     */
    private Paint baseFillPaint;

    /**
     * The canvas, on which the SVG will be drawn.
     */
    private Canvas c;

    /**
     * All paths started so far.
     */
    private List<PathData> pathList;

    /**
     * bounds of the sign drawer
     */
    private RectF bounds;

    /**
     * Built in startSign to map SVG coordinates into the bounds; every shape uses it.
     */
    private Matrix matrix;
    /**
     * Uniform scale shared by both axes; stroke widths are multiplied by it.
     */
    private float scale;

    /**
     * Creates a new SvgCangasListener for the given canvas.
     *
     * @param c               canvas which draws the data
     * @param bounds          bounds of the sign drawer
     * @param baseStrokePaint optional base stroke paint
     * @param baseFillPaint   optional base fill paint
     */
    public SvgCanvasListener(Canvas c, RectF bounds, Paint baseStrokePaint, Paint baseFillPaint) {
        this(c, bounds);
        this.baseStrokePaint = baseStrokePaint;
        this.baseFillPaint = baseFillPaint;
    }

    /**
     * Creates a new SvgCangasListener for the given canvas.
     *
     * @param c      canvas which draws the data
     * @param bounds bounds of the sign drawer
     */
    public SvgCanvasListener(Canvas c, RectF bounds) {
        this.c = c;
        this.bounds = bounds;

        this.pathList = new ArrayList<>(1);
    }

    /**
     * Start of the new SVG. Sets up the matrix which maps the SVG into the bounds.
     *
     * @param name   name of the SVG
     * @param width  width of the SVG
     * @param height height of the SVG
     */
    public void startSign(String name, int width, int height) {
        float[] svgSize = {width, height};

        matrix = new Matrix();

        // Example: bounds 200x100 and SVG 100x100 give scaleX 2 and scaleY 1. Scale 1 is used, and
        // transX grows by (2-1)*200/2/2 = 50, which centres the 100 wide image.
        float scaleX = bounds.width() / svgSize[0];
        float scaleY = bounds.height() / svgSize[1];

        float transX = bounds.left;
        float transY = bounds.top;

        // keep aspect ratio
        if (scaleX < scaleY) {
            scale = scaleX;
            transY += (scaleY - scaleX) * bounds.height() / scaleY / 2f;
        } else {
            scale = scaleY;
            transX += (scaleX - scaleY) * bounds.width() / scaleX / 2f;
        }

        // Scale first and translate afterwards, so the offset is applied in screen pixels.
        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);

        // map the SVG size to the drawing area
        matrix.mapPoints(svgSize);
    }

    /**
     * Empty end method. Does nothing.
     *
     * @param name name of the SVG (ignored)
     */
    public void endSign(String name) {

    }

    /**
     * Starts a new shape. Initializes a new path element.
     *
     * @param name      of the shape (ignored)
     * @param pathStyle style of the path
     */
    public void startShape(String name, PathStyle pathStyle) {
        // initialize new path element
        this.currentPath = new PathData(new Path(), pathStyle);

        // keep path
        pathList.add(this.currentPath);
    }

    /**
     * Draw the current path with the current style on the canvas.
     *
     * @param shapeId if of the shape (ignored)
     */
    public void endShape(String shapeId) {
        // The paints depend on scale, which startSign must already have set.
        Paint[] p = getStrokeAndFillPaint(currentPath.pathStyle);

        // Map the path coordinates to the actual drawing area
        currentPath.path.transform(matrix);

        // Index 1 (fill) is drawn before index 0 (stroke), so the outline stays on top. A null
        // paint is skipped.
        for (int i = p.length - 1; i >= 0; i--) {
            if (p[i] != null) {
                c.drawPath(currentPath.path, p[i]);
            }
        }

        // reset current path
        this.currentPath = null;
    }

    /**
     * Moves directly the path position to the given point.
     *
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     */
    public void moveTo(float x, float y) {
        // Coordinates stay in SVG units until endShape transforms the whole path.
        currentPath.path.moveTo(x, y);
    }


    public void addLineTo(float x, float y) {
        currentPath.path.lineTo(x, y);
    }

    public void addCubicBezierCurve(float bx1, float by1, float bx2, float by2, float bx3, float by3) {

        float pointData[] = {bx1, by1, bx2, by2, bx3, by3};
        matrix.mapPoints(pointData);

        // The raw SVG coordinates are added here, like every other segment; the matrix is applied
        // at endShape.
        currentPath.path.cubicTo(bx1, by1, bx2, by2, bx3, by3);
    }


    public void addArc(float ax1, float ay1, float ax2, float ay2, float startAngle, float sweepAngle) {

        // A negative sweep becomes the same arc drawn forward. For example, start 90 and sweep -45
        // become start 45 and sweep 45.
        if (sweepAngle < 0) {
            startAngle += sweepAngle;
            sweepAngle = -sweepAngle;
        }

        currentPath.path.addArc(new RectF(ax1, ay1, ax2, ay2), startAngle, sweepAngle);
    }

    /**
     * Closes the path.
     *
     * @param shapeId id of the path (ignored)
     */
    public void closePath(String shapeId) {
        currentPath.path.close();
    }

    /**
     * Gives the current stroke and fill paint back. If a base stroke and fill paint
     * were given at the constructor, they will be returned. Otherwise the paints
     * are derived from the style of the path.
     *
     * @param pathStyle style of the path
     * @return array with stroke paint on index 0 and fill paint on index 1
     */
    private Paint[] getStrokeAndFillPaint(PathStyle pathStyle) {
        // Either entry may stay null, and that part is then not drawn.
        Paint[] p = new Paint[2];

        if (baseStrokePaint != null) {
            p[0] = new Paint(baseStrokePaint);
        } else if (pathStyle.getStrokeWidth() != null) {
            Paint strokePaint = new Paint();

            if (pathStyle.getStrokeWidth() != null) {
                // The path transform does not scale the paint width, so the width is scaled here.
                float scaledWidth = pathStyle.getStrokeWidth().floatValue() * scale;
                strokePaint.setStrokeWidth(scaledWidth);
            }

            if (pathStyle.getStrokeLineCap() != null) {
                switch (pathStyle.getStrokeLineCap()) {
                    case round:
                        strokePaint.setStrokeCap(Paint.Cap.ROUND);
                        break;
                    case butt:
                        strokePaint.setStrokeCap(Paint.Cap.BUTT);
                        break;
                }
            }

            if (pathStyle.getStrokeLineJoin() != null) {
                switch (pathStyle.getStrokeLineJoin()) {
                    case round:
                        strokePaint.setStrokeJoin(Paint.Join.ROUND);
                        break;
                    case miter:
                        strokePaint.setStrokeJoin(Paint.Join.MITER);
                        break;
                }
            }

            if (pathStyle.getStrokeColor() != null) {
                strokePaint.setColor(pathStyle.getStrokeColor().intValue());
            }

            // Alpha is forced opaque after setColor, so any alpha in the style colour is dropped.
            strokePaint.setAlpha(255);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);

            p[0] = strokePaint;
        }

        if (baseFillPaint != null) {
            p[1] = new Paint(baseFillPaint);
        } else if (pathStyle.getFillColor() != null) {
            Paint fillPaint = null;

            if (p[0] != null) {
                // Copies the stroke paint so the fill keeps its antialiasing; the style is then
                // switched to FILL.
                fillPaint = new Paint(p[0]);
            } else {
                fillPaint = new Paint();
            }

            fillPaint.setStyle(Paint.Style.FILL);

            if (pathStyle.getFillColor() != null) {
                fillPaint.setColor(pathStyle.getFillColor().intValue());
            }

            fillPaint.setAlpha(255);

            p[1] = fillPaint;
        }

        return p;
    }

    /**
     * Small struct, which keeps the path information.
     */
    class PathData {
        /**
         * style of the path
         */
        PathStyle pathStyle;

        /**
         * the path itself
         */
        Path path;

        PathData(Path path, PathStyle pathStyle) {
            this.path = path;
            this.pathStyle = pathStyle;
        }
    }
}
