/*
 * Parses an SVG document from a stream and replays its paths as calls on an SvgReaderListener,
 * with the coordinates already mapped through the transforms above each path. read drives the
 * whole run: it calls startSign once, then for each path element startShape, the drawing calls
 * (moveTo, addLineTo, addArc, addCubicBezierCurve, closePath) and endShape, and finally endSign.
 * parseTransform turns transform attributes into matrices that ConcatMatrix chains,
 * parseStyleAttributes and createPathStyle turn the style attribute into a PathStyle, and
 * parsePathCurves splits the d attribute into PathCurve commands. While a path's commands are
 * replayed, previousX/previousY carry the current point in output coordinates from one command to
 * the next.
 */
package eu.fenteno.svglib;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SvgReader {

    /**
     * Identity matrix shared by every path without a readable transform; its values stay null, so
     * it works only through its overridden methods.
     */
    private static final TransformationMatrix ONE_MATRIX = new OneMatrix();
    /**
     * Each transform pattern must match the whole attribute, with its numbers parted by a comma
     * and no spaces: "translate(10,20)" matches, while "translate(10, 20)" or a list of several
     * functions matches none and becomes the identity.
     */
    private Pattern translatePattern = Pattern.compile("translate\\(([0-9\\.Ee\\-]*),([0-9\\.Ee\\-]*)\\)");
    private Pattern matrixPattern = Pattern.compile("matrix\\(([0-9\\.eE\\-]*),([0-9\\.eE\\-]*),([0-9\\.eE\\-]*),([0-9\\.eE\\-]*),([0-9\\.eE\\-]*),([0-9\\.eE\\-]*)\\)");
    /**
     * One match per command: a letter, an optional space, then the numbers that follow it up to
     * the next letter; letters outside this class, with their numbers, are skipped by find.
     */
    private Pattern pathAttrPattern = Pattern.compile("([MmCcLlAaZzVvHh]) ?((-?[0-9]*\\.?[0-9eE\\-]*(,-?[0-9]*\\.?[0-9eE\\-]*)? ?)*)");
    private Pattern coordPattern = Pattern.compile("(-?[0-9]*\\.?[0-9eE\\-]*(,-?[0-9]*\\.?[0-9eE\\-]*)?)");
    private Pattern scalePattern = Pattern.compile("scale\\(([0-9\\.eE\\-]*)(?:,([0-9\\.eE\\-]*))?\\)");
    /**
     * Takes the leading unsigned number of a size and ignores the rest, such as a unit.
     */
    private Pattern sizePattern = Pattern.compile("\\s*([0-9]*\\.?[0-9]+).*");

    private SvgReaderListener listener;

    public SvgReader(SvgReaderListener listener) {
        this.listener = listener;
    }

    /**
     * Parser and I/O errors are printed and end the run; a document that fails to parse produces
     * no listener calls at all, since parsing finishes before startSign.
     */
    public void read(InputStream in) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of the parsed document
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // the parser doesn't support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(in);

            Element svg = dom.getDocumentElement();
            // Width and height are read as numbers without their unit, rounded, e.g. 100 for
            // "100px" or "99.5mm"; a missing one is taken from the viewBox, else it is 0.
            String[] viewBox = svg.getAttribute("viewBox").trim().split("[\\s,]+");
            int width = parseSize(svg.getAttribute("width"), viewBox, 2);
            int height = parseSize(svg.getAttribute("height"), viewBox, 3);

            Element mainElement = svg;
            // getElementsByTagName searches all descendants in document order, so the main element
            // is the first g anywhere in the tree, nested or not.
            NodeList gList = svg.getElementsByTagName("g");
            if (gList.getLength() > 0) {
                mainElement = (Element) gList.item(0);
            }
            String id = mainElement.getAttribute("id");

            TransformationMatrix translateG = parseTransform(mainElement.getAttribute("transform"));

            // This also returns paths inside nested groups, which is why their intermediate
            // transforms are collected below.
            NodeList paths = mainElement.getElementsByTagName("path");

            // getAttribute returns an empty string for a missing id, which becomes "drawing".
            String signId = id!=null && id.length()>0?id:"drawing";
            listener.startSign(signId, width, height);

            // Paths are taken only from the first g element (or the root svg when there is none);
            // paths outside it are never read.
            for (int i = 0; i < paths.getLength(); i++) {
                Element path = (Element) paths.item(i);

                TransformationMatrix translateP = parseTransform(path.getAttribute("transform"));
                // The transforms of the elements between the path and the main element follow,
                // innermost first. getAttribute returns an empty string rather than null, and that
                // falls through parseTransform to the identity matrix.
                for (Node n = path.getParentNode(); n != mainElement; n = n.getParentNode()) {
                    translateP = new ConcatMatrix(translateP, parseTransform(((Element) n).getAttribute("transform")));
                }

                // ConcatMatrix applies its matrices in argument order, so points go through the
                // path's own transform, then each ancestor's outward, and the main element's last;
                // e.g. with translate(10,0) on the path and scale(2) on the g, (1,1) becomes
                // (11,1) then (22,2).
                TransformationMatrix translateConcated = new ConcatMatrix(translateP, translateG);
                Map<String, String> styleAttrs = parseStyleAttributes(path.getAttribute("style"));
                // The matrix is passed along so the stroke width is scaled with the drawing.
                PathStyle pathStyle = createPathStyle(styleAttrs, translateConcated);
                listener.startShape(path.getAttribute("id"), pathStyle);

                String d = path.getAttribute("d");
                List<PathCurve> curves = parsePathCurves(d);

                // Reset for each path: a relative command at the start of a path is measured from
                // (0,0), and startX/startY remember the latest moveTo for Z.
                float previousX = 0, previousY = 0, startX = 0, startY = 0;

                String pathId = path.getAttribute("id");
                int curveIdx = 0;
                for (PathCurve curve : curves) {
                    // The arc is turned into an axis-aligned ellipse, a start angle and a sweep in
                    // radians, with points on it at (centerX + a*cos t, centerY + b*sin t). The
                    // start point is the current point, already in output coordinates, so only the
                    // endpoint and radii go through the matrix.
                    if (curve.curveType==CurveType.A) {
                        // it is an arc

                        float x1 = previousX,
                                y1 = previousY,
                                x2, y2;

                        if (curve.relative) {
                            float[] endPoint = translateConcated.relativeTransform(curve.x[1], curve.y[1]);
                            x2 = endPoint[0]+previousX;
                            y2 = endPoint[1]+previousY;
                        } else {
                            float[] endPoint = translateConcated.transform(curve.x[1], curve.y[1]);
                            x2 = endPoint[0];
                            y2 = endPoint[1];
                        }
                        // The radii are a vector, so they take the matrix without its translation.
                        float[] radius = translateConcated.relativeTransform(curve.x[0], curve.y[0]);
                        float a = radius[0], b = radius[1];

                        // r1 and r2 are the half-chord in units of the radii; e.g. from (0,0) to
                        // (20,0) with radii 5, r1 = -2 and r2 = 0, so radiusScale is 2, the radii
                        // become 10 and r1 becomes -1.
                        float r1 = (x1 - x2) / (2*a),
                                r2 = (y2 - y1) / (2*b);
                        // If the chord is longer than the ellipse allows (r1*r1 + r2*r2 > 1), both
                        // radii are scaled up until it fits, as in SVG.
                        double radiusScale = Math.sqrt(r1 * r1 + r2 * r2);
                        if (radiusScale > 1) {
                            a *= radiusScale;
                            b *= radiusScale;
                            r1 /= radiusScale;
                            r2 /= radiusScale;
                        }

                        // The two candidate start angles sit a2 on either side of a1.
                        float a1 = (float) Math.atan(r1/r2),
                                a2 = (float) Math.asin(Math.min(1, Math.sqrt(r1 * r1 + r2 * r2)));

                        // Continuing the example, r1/r2 is negative infinity in float arithmetic,
                        // so a1 = -pi/2, a2 = asin(1) = pi/2, t1 = 0 and t2 = -pi.
                        float t1 = a1 + a2, t2 = a1 - a2;

                        float centerX, centerY, centerX2, centerY2;
                        // Each candidate pairing is checked by the center it implies from each
                        // end; in the example they give x = -10 and x = 30, which differ.
                        centerX = (float) (x1 - a*Math.cos(t1));
                        centerY = (float) (y1 - b*Math.sin(t1));
                        centerX2 = (float) (x2 - a*Math.cos(t2));
                        centerY2 = (float) (y2 - b*Math.sin(t2));


                        // When the two centers disagree the other pairing is used: in the example
                        // t1 becomes -pi and t2 becomes 0, which both put the center at (10,0).
                        if (!floatsEqual(centerX, centerX2)
                                || !floatsEqual(centerY, centerY2)) {

                            t1=a1-a2;
                            t2=a1+a2;
                        }
                        // The flags are compared with a tolerance, so a value within 0.001 of 1
                        // counts as set and anything else as clear.
                        boolean bigArc = floatsEqual(curve.singleValues[1], 1);
                        boolean positiveSweepAngle = floatsEqual(curve.singleValues[2], 1);

                        double startAngle = t1;
                        double sweepAngle = t2-t1;
                        // When the sign of the sweep disagrees with the sweep flag, the start
                        // becomes t2 + pi and the sweep is negated, so the arc is traversed the
                        // other way round.
                        if (positiveSweepAngle && sweepAngle < 0
                                || (!positiveSweepAngle && sweepAngle > 0)) {
                            startAngle = t2 + Math.PI;
                            sweepAngle  = -sweepAngle;
                        }
                        // The large-arc flag picks the complementary arc when the magnitude is on
                        // the wrong side of pi, in the same direction. For example, a sweep of
                        // pi/2 with bigArc becomes 3*pi/2, and one of -pi/2 becomes -3*pi/2.
                        if (bigArc && Math.abs(sweepAngle)<Math.PI
                                ||(!bigArc && Math.abs(sweepAngle)>Math.PI)) {
                            startAngle = startAngle + sweepAngle + Math.PI;
                            sweepAngle = Math.signum(sweepAngle) * (2*Math.PI - Math.abs(sweepAngle));
                        }
                        // The center is recomputed because startAngle may have moved; in the
                        // example with flags 0 and 1 nothing changes, the center is (10,0), and
                        // addArc gets the box (0,-10) to (20,10) with start -180 and sweep 180
                        // degrees.
                        centerX = (float) (x1 - a*Math.cos(startAngle));
                        centerY = (float) (y1 - b*Math.sin(startAngle));

                        listener.addArc(centerX - a, centerY - b, centerX + a, centerY + b, toDegrees((float) startAngle), toDegrees((float) sweepAngle));

                        previousX = x2;
                        previousY = y2;
                    } else if (curve.curveType==CurveType.H) {
                        float[] tr;
                        if (!curve.relative) {
                            // An absolute H or V sets its own coordinate and keeps the other one
                            // of the previous point, which holds where the transform neither
                            // rotates nor skews.
                            tr = translateConcated.transform(curve.singleValues[0], 0);
                        } else {
                            tr = translateConcated.relativeTransform(curve.singleValues[0], 0);
                        }
                        // Relative: x = previousX + tr[0] and y = previousY + tr[1]; e.g. h 5
                        // under scale(2) moves the point 10 right. Absolute: x is tr[0] alone and
                        // y stays previousY.
                        float x = (curve.relative ? previousX : 0) + tr[0],
                                y = previousY + (curve.relative ? tr[1] : 0);
                        previousX = x;
                        previousY = y;

                        listener.addLineTo(x, y);
                    } else if (curve.curveType==CurveType.V) {
                        float[] tr;
                        if (!curve.relative) {
                            tr = translateConcated.transform(0, curve.singleValues[0]);
                        } else {
                            tr = translateConcated.relativeTransform(0, curve.singleValues[0]);
                        }
                        // Mirrors H with the axes swapped: relative adds both parts of tr to the
                        // current point, absolute keeps previousX.
                        float x = previousX + (curve.relative ? tr[0] : 0),
                                y = (curve.relative ? previousY : 0) + tr[1];
                        previousX = x;
                        previousY = y;

                        listener.addLineTo(x, y);
                    } else {

                        // M, L and C walk their coordinate pairs; Z has none, so it skips this
                        // loop and is handled after it.
                        for (int j = 0; j < curve.x.length; j++) {
                            float x = curve.x[j],
                                    y = curve.y[j];

                            // For relative commands each pair is offset from the current point as
                            // it stands when that pair is read.
                            float shiftX = 0, shiftY = 0;
                            if (curve.relative) {
                                shiftX = previousX;
                                shiftY = previousY;
                            }
                            switch (curve.curveType) {
                                case M:
                                    float[] tr;
                                    if (curveIdx == 0 && j == 0) {
                                        // the first character may be either m or M
                                        // set x and y independent of curve.relative
                                        tr = translateConcated.transform(x, y);
                                    } else if (curve.relative) {
                                        tr = translateConcated.relativeTransform(x, y);
                                    } else {
                                        tr = translateConcated.transform(x, y);
                                    }
                                    x = tr[0];
                                    y = tr[1];
                                    x += shiftX;
                                    y += shiftY;
                                    previousX = x;
                                    previousY = y;
                                    // Only the first pair of an M starts a subpath; further pairs
                                    // draw lines to their points, so "M0,0 10,0" gives moveTo(0,0)
                                    // then addLineTo(10,0).
                                    if (j==0) {
                                        listener.moveTo(x, y);
                                        startX = x;
                                        startY = y;
                                    } else {
                                        listener.addLineTo(x, y);
                                    }
                                    break;
                                case L:

                                    if (!curve.relative) {
                                        tr = translateConcated.transform(x, y);
                                    } else {
                                        tr = translateConcated.relativeTransform(x, y);
                                    }
                                    x = tr[0];
                                    y = tr[1];
                                    x += shiftX;
                                    y += shiftY;
                                    previousX = x;
                                    previousY = y;

                                    listener.addLineTo(x, y);

                                    break;
                                case C:
                                    // A cubic segment needs three pairs, so output waits for every
                                    // third; previousX/Y change only after emission, so all three
                                    // points of a relative segment are offset from the same start.
                                    // Pairs left over after the last full triple draw nothing.
                                    if ((j + 1) % 3 == 0) {
                                        // the checkpoints are at 3, 6, 9...
                                        float[] tr1, tr2;
                                        if (!curve.relative) {

                                            tr = translateConcated.transform(curve.x[j-2], curve.y[j-2]);
                                            tr1 = translateConcated.transform(curve.x[j-1], curve.y[j-1]);
                                            tr2 = translateConcated.transform(curve.x[j], curve.y[j]);
                                        } else {
                                            tr = translateConcated.relativeTransform(curve.x[j-2], curve.y[j-2]);
                                            tr1 = translateConcated.relativeTransform(curve.x[j-1], curve.y[j-1]);
                                            tr2 = translateConcated.relativeTransform(curve.x[j], curve.y[j]);
                                        }
                                        listener.addCubicBezierCurve(tr[0] + shiftX, tr[1] + shiftY,
                                                tr1[0] + shiftX, tr1[1] + shiftY,
                                                tr2[0] + shiftX, tr2[1] + shiftY);
                                        previousX = tr2[0] + shiftX;
                                        previousY = tr2[1] + shiftY;
                                    }
                                    default:
                                        break;
                            }
                        }
                    }
                    // closePath runs after any coordinates of the same command. previousX/Y go back
                    // to the subpath start, so a relative command after Z is measured from there.
                    if (curve.curveType==CurveType.Z) {
                        listener.closePath(pathId);
                        previousX = startX;
                        previousY = startY;
                    }
                    // curveIdx counts commands across the whole d attribute and is used only to
                    // spot the very first pair.
                    curveIdx++;
                }

                listener.endShape(pathId);
            }

            listener.endSign(signId);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty size falls back to viewBox[index] only when the viewBox has exactly four parts; a
     * missing viewBox splits to one empty part, so the size becomes 0.
     */
    private int parseSize(String size, String[] viewBox, int index) {
        Matcher matcher = sizePattern.matcher(size.length() == 0 && viewBox.length == 4 ? viewBox[index] : size);
        return matcher.matches() ? Math.round(Float.valueOf(matcher.group(1))) : 0;
    }

    /**
     * Recognises a single translate, matrix or scale function; the matrix numbers are in SVG order
     * a to f, so "matrix(1,0,0,1,5,5)" equals "translate(5,5)". Anything else, including null or
     * empty text, gives the identity.
     */
    private TransformationMatrix parseTransform(String transform) {
        if (transform != null) {
            Matcher matcher = translatePattern.matcher(transform);
            if (matcher.matches()) {
                float e = Float.valueOf(matcher.group(1));
                float f = Float.valueOf(matcher.group(2));
                return new TransformationMatrix(1, 0, 0, 1, e, f);
            } else {
                matcher = matrixPattern.matcher(transform);
                if (matcher.matches()) {
                    float a = Float.valueOf(matcher.group(1));
                    float b = Float.valueOf(matcher.group(2));
                    float c = Float.valueOf(matcher.group(3));
                    float d = Float.valueOf(matcher.group(4));
                    float e = Float.valueOf(matcher.group(5));
                    float f = Float.valueOf(matcher.group(6));
                    return new TransformationMatrix(a, b, c, d, e, f);
                } else {
                    matcher = scalePattern.matcher(transform);
                    if (matcher.matches()) {
                        float sx = Float.valueOf(matcher.group(1));
                        float sy = sx;
                        // scale(x) scales both axes by x.
                        if (matcher.group(2) != null) {
                            sy = Float.valueOf(matcher.group(2));
                        }
                        return new TransformationMatrix(sx, 0, 0, sy, 0, 0);
                    }
                }
            }
        }
        return ONE_MATRIX;
    }

    private Map<String, String> parseStyleAttributes(String attrs) {
        Map<String, String> map;
        if (attrs != null) {
            // Keys and values are trimmed, so "fill: #fff" stores the key "fill" with the value
            // "#fff". Entries without exactly one colon are dropped.
            String[] tokens = attrs.split("\\;");
            map = new HashMap<String, String>(tokens.length);
            // A trailing semicolon leaves an empty last token, which has no colon and is dropped.
            for (String s : tokens) {
                String[] attrValue = s.split("\\:");
                if (attrValue.length == 2) {
                    map.put(attrValue[0].trim(), attrValue[1].trim());
                }
            }
        } else {
            map = Collections.emptyMap();
        }
        return map;
    }

    /**
     * Only stroke-width, stroke, stroke-linecap, stroke-linejoin and fill are read; other style
     * keys are ignored and absent ones stay null in the result.
     */
    private PathStyle createPathStyle(Map<String, String> styleAttrs, TransformationMatrix matrix) {
        PathStyle result = new PathStyle();

        String sw= styleAttrs.get("stroke-width");
        if (sw!=null) {
            double strokeWidth = PathStyle.parsePxValue(sw);
            // matrix.scale multiplies by the a entry of each matrix in the chain, so stroke-width
            // 1.5px under scale(2,3) becomes 3.
            result.setStrokeWidth(matrix.scale((float) strokeWidth));
        }
        String stroke = styleAttrs.get("stroke");
        if (stroke != null) {
            result.setStrokeColor(stroke);
        }
        String lineCap = styleAttrs.get("stroke-linecap");
        if (lineCap != null) {
            result.setStrokeLineCap(lineCap);
        }
        String lineJoin = styleAttrs.get("stroke-linejoin");
        if (lineJoin != null) {
            result.setStrokeLineJoin(lineJoin);
        }
         String fill = styleAttrs.get("fill");
        if (fill != null) {
            result.setFillColor(fill);
        }
        return result;
    }

    /**
     * Returns the commands in the order of d; e.g. "M10,20 30,40 Z" gives an M with x = [10,30]
     * and y = [20,40], then a Z with empty arrays.
     */
    private List<PathCurve> parsePathCurves(String pathAttrValue) {
        List<PathCurve> result = new ArrayList<PathCurve>();
        Matcher matcher = pathAttrPattern.matcher(pathAttrValue);
        while (matcher.find()) {

            PathCurve curve = new PathCurve(matcher.group(1));
            result.add(curve);

            String coordsAll = matcher.group(2);
            Matcher coordMatcher = coordPattern.matcher(coordsAll);
            List<Float> xs = new ArrayList<Float>();
            List<Float> ys = new ArrayList<Float>();
            List<Float> singleValues = new ArrayList<Float>();
            List<Float> values = new ArrayList<Float>();
            while (coordMatcher.find()) {
                String group = coordMatcher.group(0);
                // coordPattern can match empty text between numbers, and such matches are skipped.
                if (group.length()!=0) {
                    for (String coord : group.split(",")) {
                        values.add(Float.parseFloat(coord));
                    }
                }
            }
            // The numbers are taken in order, whether commas or spaces part them. H and V take
            // single values; the others take x,y pairs, but for "A 5 5 0 1 1 10 10" x/y hold the
            // radii and the endpoint, and singleValues holds rotation, large-arc and sweep. An
            // x without its y is dropped.
            for (int i = 0; i < values.size(); i++) {
                // For A, k is the position within each group of seven: 0 and 1 are radii, 2 to 4
                // single values, 5 and 6 the endpoint, which k % 5 maps back to 0 and 1.
                int k = curve.curveType == CurveType.A ? i % 7 : i;
                if (curve.curveType == CurveType.H || curve.curveType == CurveType.V
                        || (curve.curveType == CurveType.A && k >= 2 && k <= 4)) {
                    singleValues.add(values.get(i));
                } else if ((curve.curveType == CurveType.A ? k % 5 : k) % 2 == 1) {
                    ys.add(values.get(i));
                } else if (i + 1 < values.size()) {
                    xs.add(values.get(i));
                }
            }
            curve.x = new float[xs.size()];
            for (int i=0; i<xs.size(); i++) {
                curve.x[i] = xs.get(i);
            }
            curve.y = new float[ys.size()];
            for (int i=0; i<ys.size(); i++) {
                curve.y[i] = ys.get(i);
            }
            // singleValues stays null when the command had none.
            if (singleValues.size()>0) {
                curve.singleValues = new float[singleValues.size()];
                for (int i=0; i<singleValues.size(); i++) {
                    curve.singleValues[i] = singleValues.get(i);
                }
            }
        }
        return result;
    }
    
    /**
     * The tolerance is absolute, so 1.0005f equals 1 but 1.002f does not.
     */
    public static boolean floatsEqual(float float1, float float2) {
        return Math.abs(float1-float2)<0.001f;
    }

    /**
     * Radians to degrees, e.g. pi gives 180.
     */
    public static float toDegrees(float angle) {
        return (float) (180 * angle / Math.PI);
    }


    /**
     * One command of d: its letter as a CurveType, whether it is relative, and its numbers split
     * by parsePathCurves.
     */
    private class PathCurve {
        CurveType curveType;
        float[] x, y, singleValues;
        boolean relative;

        PathCurve(String value) {

            if (value!=null) {
                String up = value.toUpperCase();
                for (CurveType v : CurveType.values()) {
                    if (up.equals(v.name())) {
                        this.curveType = v;
                        // A lower-case letter marks a relative command: "l" gives L with relative
                        // true.
                        relative = value.equals(v.name())?false:true;
                        break;
                    }
                }
            }

            if (curveType==null) {
                // Not reached from parsePathCurves: pathAttrPattern matches only the letters of
                // CurveType, so Q, S and T are skipped there with their coordinates.
                throw new IllegalArgumentException("Curve type is unknown: "+value);
            }
        }
    }

    /**
     * An affine map with values a, b, c, d, e, f: x' = a*x + c*y + e, y' = b*x + d*y + f.
     * relativeTransform leaves out e and f, for offsets and radii, and scale uses a alone.
     */
    private static class TransformationMatrix {
        float[] values;

        private TransformationMatrix(float... values) {
            this.values = values;
        }

        public float[] transform(float x, float y) {
            float[] result = new float[2];
            result[0] = values[0] * x + values[2] * y + values[4];
            result[1] = values[1] * x + values[3] * y + values[5];
            return result;
        }
        public float[] relativeTransform(float x, float y) {
            float[] result = new float[2];
            result[0] = values[0] * x + values[2] * y;
            result[1] = values[1] * x + values[3] * y;
            return result;
        }
        public float scale(float value) {
            return values[0]*value;
        }
    }

    /**
     * Composes its matrices by applying each to the previous result, first to last; it keeps no
     * values of its own, so it relies on overriding every method.
     */
    private static class ConcatMatrix extends TransformationMatrix {
        private TransformationMatrix[] matrix;

        private ConcatMatrix(TransformationMatrix... matrix) {
            super(null);
            this.matrix = matrix;
        }

        @Override
        public float[] transform(float x, float y) {
            float[] result = new float[]{x, y};
            for (int i=0; i<matrix.length; i++) {
                result = matrix[i].transform(result[0], result[1]);
            }
            return result;
        }

        @Override
        public float[] relativeTransform(float x, float y) {
            float[] result = new float[]{x, y};
            for (int i=0; i<matrix.length; i++) {
                result = matrix[i].relativeTransform(result[0], result[1]);
            }
            return result;
        }

        @Override
        public float scale(float value) {
            float result = value;
            for (int i=0; i<matrix.length; i++) {
                result = matrix[i].scale(result);
            }
            return result;
        }
    }

    /**
     * Identity: every method returns its input unchanged.
     */
    private static class OneMatrix extends TransformationMatrix {
        private OneMatrix() {
            super(null);
        }

        @Override
        public float[] transform(float x, float y) {
            return new float[]{x, y};
        }

        @Override
        public float[] relativeTransform(float x, float y) {
            return new float[]{x, y};
        }

        @Override
        public float scale(float value) {
            return value;
        }
    }

    /**
     * The command letters pathAttrPattern accepts, in upper case; PathCurve matches a letter to
     * one by name.
     */
    enum CurveType {
        C, M, L, A, Z, H, V
    }
}
