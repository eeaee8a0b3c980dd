/*
 * Holds the stroke width, stroke and fill colours, line cap and line join of one path, each
 * settable from a typed value or from SVG style text. Each field stays null until a setter stores
 * a value.
 */
package eu.fenteno.svglib;

public class PathStyle {

    private static final String TAG ="PathStyle";

    private Double strokeWidth;

    public Double getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(double strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setStrokeWidth(String strokeWidth) {
        this.strokeWidth = parsePxValue(strokeWidth);
    }

    /**
     * Cuts the text at the first "px" and parses the rest, so "2.5px" gives 2.5 and "3" gives 3;
     * when the rest isn't a number the stack trace is printed and 0 is returned.
     */
    public static double parsePxValue(String value) {
        int px = value.indexOf("px");
        String s = px!=-1?value.substring(0, px):value;
        double result = 0;
        try {
            result = Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            // TODO: report the value can't be parsed
            ex.printStackTrace();
        }
        return result;
    }

    private Integer strokeColor;

    public Integer getStrokeColor() {
        return strokeColor;
    }

    /**
     * "none" leaves the colour as it was; otherwise an optional leading # is removed and the rest
     * is read as hex, so "#ff0000" gives 16711680, and text that isn't hex throws
     * NumberFormatException.
     */
    public void setStrokeColor(String strokeColor) {
        if (!strokeColor.equals("none")) {
            this.strokeColor = Integer.parseInt(strokeColor.startsWith("#") ? strokeColor.substring(1) : strokeColor, 16);
        }
    }
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    private LineCap strokeLineCap;

    public LineCap getStrokeLineCap() {
        return strokeLineCap;
    }

    public void setStrokeLineCap(LineCap strokeLineCap) {
        this.strokeLineCap = strokeLineCap;
    }

    /**
     * valueOf matches the constant names exactly, so only lower-case "butt" and "round" are taken;
     * any other name leaves the cap unchanged.
     */
    public void setStrokeLineCap(String strokeLineCap) {
        try {
            this.strokeLineCap = LineCap.valueOf(strokeLineCap);
        }catch (IllegalArgumentException ex) {
            // TODO: report unknown value
        }
    }

    private LineJoin strokeLineJoin;

    public LineJoin getStrokeLineJoin() {
        return strokeLineJoin;
    }

    public void setStrokeLineJoin(LineJoin strokeLineJoin) {
        this.strokeLineJoin = strokeLineJoin;
    }

    public void setStrokeLineJoin(String strokeLineJoin) {
        try {
            this.strokeLineJoin = LineJoin.valueOf(strokeLineJoin);
        } catch (IllegalArgumentException ex) {
            // TODO: report unknown value
        }
    }

    private Integer fillColor;

    public Integer getFillColor() {
        return fillColor;
    }
    public void setFillColor(String fillColor) {
        if(!fillColor.equals("none")) {
            this.fillColor =Integer.parseInt(fillColor.startsWith("#")?fillColor.substring(1):fillColor, 16);
        }

    }
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }


    public static enum LineCap {
        butt, round;
    }

    public static enum LineJoin {
        miter, round;
    }
}
