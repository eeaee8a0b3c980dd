package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes shapes as SVG path elements, one path per shape, in the form SvgReader reads: Lines as
 * "M x,y L x,y ..." and Arcs as elliptical "A a,b 0 0 sweep x,y" commands.
 */
public class SvgWriter {

    private static final String PATH_STYLE = "fill:none;stroke:#000000;stroke-width:1";

    /**
     * With document set, the paths are wrapped in a complete SVG document: an svg root whose
     * integer width and height reach the shapes' right and bottom edges, and one g element.
     * Otherwise only the path elements are written. The writer is neither flushed nor closed.
     */
    public void write(Writer w, List<? extends ComparableShape> shapes, boolean document)
            throws IOException {
        if (document) {
            // Only the right and bottom edges are used, as the canvas starts at the origin. E.g. a
            // right edge of 2.3 gives width 3, and no shapes give 1 x 1.
            RectF bounds = null;
            for (ComparableShape s : shapes) {
                RectF b = s.getEffectiveBounds();
                bounds = bounds == null ? b : bounds.merge(b);
            }
            // SvgReader parses width and height as plain integers.
            int width = bounds == null ? 1 : Math.max(1, (int) Math.ceil(bounds.rightBottom.x));
            int height = bounds == null ? 1 : Math.max(1, (int) Math.ceil(bounds.rightBottom.y));
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\""
                    + height + "\">\n");
            w.write("<g id=\"drawing\">\n");
        }
        // Ids follow the list index, so a skipped empty path leaves a gap in the numbering.
        for (int i = 0; i < shapes.size(); i++) {
            String d = toPathData(shapes.get(i));
            if (d.length() > 0) {
                w.write("<path id=\"path" + i + "\" style=\"" + PATH_STYLE + "\" d=\"" + d
                        + "\"/>\n");
            }
        }
        if (document) {
            w.write("</g>\n");
            w.write("</svg>\n");
        }
    }

    /**
     * Arcs become arc commands; any other shape is written through its polyline.
     */
    private String toPathData(ComparableShape shape) {
        if (shape instanceof Arc) {
            return toPathData((Arc) shape);
        }
        Multiline line = shape.getAsLine();
        StringBuilder d = new StringBuilder();
        PointF last = null;
        for (Line l : line.getShapes()) {
            // A segment that does not start where the previous one ended starts a new subpath.
            if (last == null || !last.equalsFloat(l.getStart())) {
                // The 0.001 tolerance of equalsFloat keeps rounding gaps within one subpath. Later
                // subpaths follow a space, e.g. "M 0,0 L 1,0 M 2,2 L 3,3".
                d.append(d.length() > 0 ? " " : "").append("M ").append(point(l.getStart()))
                        .append(" L");
            }
            d.append(" ").append(point(l.getEnd()));
            last = l.getEnd();
        }
        return d.toString();
    }

    /**
     * Written as equal pieces of less than 180 degrees each, e.g. a sweep of 270 as two of 135.
     * One arc command can't draw a full turn, as its start and end would coincide; pieces of
     * exactly 180 degrees are ambiguous. With small pieces the large-arc flag is always 0.
     */
    private String toPathData(Arc arc) {
        // E.g. 270 gives 2 pieces of 135, exactly 180 gives 2 of 90, and 90 gives 1. A zero sweep
        // gives one piece ending at its start.
        int pieces = (int) (Math.abs(arc.sweepAngle) / 180) + 1;
        float pieceSweep = arc.sweepAngle / pieces;
        StringBuilder d = new StringBuilder("M ").append(point(arc.getStart()));
        for (int i = 1; i <= pieces; i++) {
            // Each end comes from the start angle, so rounding does not add up from piece to
            // piece.
            PointF end = ShapeUtils.calculateEllipsePoint(arc.startAngle + i * pieceSweep, arc.a,
                    arc.b, arc.bounds.leftTop);
            // Positive sweeps run from the x axis towards the y axis, which is SVG's sweep flag 1.
            d.append(" A ").append(number(Math.abs(arc.a))).append(",")
                    .append(number(Math.abs(arc.b))).append(" 0 0 ")
                    .append(pieceSweep > 0 ? "1" : "0").append(" ").append(point(end));
        }
        return d.toString();
    }

    private static String point(PointF p) {
        return number(p.x) + "," + number(p.y);
    }

    /**
     * Whole values without ".0", e.g. "2" and "0.5".
     */
    private static String number(float value) {
        // Values below 0.001 print in exponent form, e.g. "1.0E-4".
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }
}
