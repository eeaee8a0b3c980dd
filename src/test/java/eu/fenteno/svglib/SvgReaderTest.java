/*
 * Tests SvgReader by feeding it SVG text and recording each listener call as a short string, with
 * coordinates rounded to whole numbers. read collects every call for a whole document. readPath
 * wraps path attributes in a 100 by 100 document and keeps only the drawing calls. Each test
 * compares the expected strings for sizes, coordinate separators, absolute and relative commands,
 * group transforms, styles and arc fitting.
 */
package eu.fenteno.svglib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SvgReaderTest {

    /** Reads the SVG and gives the listener's calls, coordinates rounded to whole numbers. */
    private static List<String> read(String svg) {
        // The listener appends to this list, so the entries keep the order in which the reader
        // made its calls.
        List<String> calls = new ArrayList<>();
        new SvgReader(new SvgReaderListener() {
            public void startSign(String id, int width, int height) {
                calls.add("size " + width + "," + height);
            }
            public void startShape(String id, PathStyle s) {
                // Colours are written as ints, so #00ff00 appears as 65280 and #ff0000 as
                // 16711680.
                calls.add("style " + s.getStrokeWidth() + " " + s.getStrokeColor() + " " + s.getFillColor());
            }
            public void endShape(String id) {
            }
            public void endSign(String id) {
            }
            public void addArc(float l, float t, float r, float b, float start, float sweep) {
                calls.add("A " + Math.round(l) + "," + Math.round(t) + "," + Math.round(r) + ","
                        + Math.round(b) + " " + Math.round(start) + "," + Math.round(sweep));
            }
            public void moveTo(float x, float y) {
                calls.add("M " + Math.round(x) + "," + Math.round(y));
            }
            public void closePath(String id) {
                calls.add("Z");
            }
            public void addLineTo(float x, float y) {
                calls.add("L " + Math.round(x) + "," + Math.round(y));
            }
            public void addCubicBezierCurve(float x1, float y1, float x2, float y2, float x3, float y3) {
                // Only a curve's end point is recorded; its control points are not checked.
                calls.add("C " + Math.round(x3) + "," + Math.round(y3));
            }
        }).read(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
        return calls;
    }

    private static List<String> readPath(String attributes) {
        List<String> calls = read("<svg width=\"100\" height=\"100\"><path " + attributes + "/></svg>");
        // Drops the size and style entries that come before a path's drawing calls.
        return calls.subList(2, calls.size());
    }

    @Test
    public void readsSizesWithUnitsDecimalsOrFromTheViewBox() {
        // The units mm and px are dropped from the numbers, and 99.5 comes out as 100.
        assertEquals("size 210,100", read("<svg width=\"210mm\" height=\"99.5px\"/>").get(0));
        assertEquals("size 80,60", read("<svg viewBox=\"0 0 80 60\"/>").get(0));
    }

    @Test
    public void readsCoordinatesPartedBySpaces() {
        // The arc with radii 10,5 from 50,60 to 70,60 has a chord of 20, so it is a half ellipse
        // centred on 60,60 with bounds 50,55 to 70,65, starting at 180 and sweeping 180.
        List<String> expected = Arrays.asList("M 10,20", "L 30,40", "L 50,60", "A 50,55,70,65 180,180");
        assertEquals(expected, readPath("d=\"M 10,20 30,40 L 50,60 A 10,5 0 0 1 70,60\""));
        assertEquals(expected, readPath("d=\"M 10 20 30 40 L 50 60 A 10 5 0 0 1 70 60\""));
    }

    @Test
    public void placesAbsoluteHAndVAndRelativeMovesAfterClose() {
        // translate(5,5) moves M 10,10 to 15,15; H 30 and V 40 are absolute (35 and 45), while h 2
        // adds to the current x (37).
        assertEquals(Arrays.asList("M 15,15", "L 35,15", "L 35,45", "L 37,45"),
                read("<svg width=\"100\" height=\"100\"><g transform=\"translate(5,5)\">"
                        + "<path d=\"M 10,10 H 30 V 40 h 2\"/></g></svg>").subList(2, 6));
        // After Z, the relative m 5,5 counts from the subpath start 10,10, which gives 15,15.
        assertEquals(Arrays.asList("M 10,10", "L 20,10", "Z", "M 15,15", "L 16,15"),
                readPath("d=\"M 10,10 L 20,10 Z m 5,5 l 1,0\""));
    }

    @Test
    public void appliesOnlyTheTransformsOfEachPathsOwnGroups() {
        List<String> calls = read("<svg width=\"100\" height=\"100\"><g>"
                + "<g transform=\"translate(10,0)\"><path d=\"M 1,1\"/></g>"
                + "<g transform=\"translate(0,20)\"><g transform=\"scale(2,3)\"><path d=\"M 1,1\"/></g></g>"
                + "</g><g transform=\"translate(50,50)\"/></svg>");
        // Index 4, because each path adds a style entry before its move.
        assertEquals("M 11,1", calls.get(2));
        // scale(2,3) turns 1,1 into 2,3, then the outer translate(0,20) gives 2,23; the empty
        // translate(50,50) group changes nothing.
        assertEquals("M 2,23", calls.get(4));
    }

    @Test
    public void readsStylesWithSpacesAndScalesWithOneValue() {
        assertEquals(Arrays.asList("size 100,100", "style 4.0 65280 16711680", "M 2,4", "L 6,4"),
                read("<svg width=\"100\" height=\"100\"><path transform=\"scale(2)\" "
                        + "style=\"fill: #ff0000; stroke : #00ff00;stroke-width: 2\" d=\"M 1,2 L 3,2\"/></svg>"));
    }

    @Test
    public void fitsArcsWithTooSmallRadiiAndKeepsTheSweepOfLargeArcs() {
        // radii of 1 for a chord of 10 grow to 5: a half circle on either side
        assertEquals("A 0,-5,10,5 180,180", readPath("d=\"M 0,0 A 1,1 0 0 1 10,0\"").get(1));
        assertEquals("A 0,-5,10,5 180,-180", readPath("d=\"M 0,0 A 1,1 0 0 0 10,0\"").get(1));
        // three quarters of a circle around (0,10), from its top against the sweep to its right
        assertEquals("A -10,0,10,20 270,-270", readPath("d=\"M 0,0 A 10,10 0 1 0 10,10\"").get(1));
    }
}
