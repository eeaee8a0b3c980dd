/*
 * Bundles a point with its angle, cosine, sine, the start and sweep angles of an arc, bounds and a
 * deviation score. Sorting orders the entries by deviation.
 */
package eu.fenteno.mw.shapes.util;

import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;

public class PointAngle implements Comparable<PointAngle> {

	public PointF point;
	public float angle;
	public double cos;
	public double sin;
	public float startAngle;
	public float sweepAngle;
	public RectF bounds;
	public float deviation;

	public PointAngle(PointF p, float a, double c, double s, float startAngle, float sweepAngle) {
		point = p;
		angle = a;
		cos = c;
		sin = s;
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
	}

	@Override
	public int compareTo(PointAngle another) {
         // The deviation difference is scaled by 100000 and truncated to int. For example,
         // deviations of 0.2 and 0.199995 differ by 0.000005, which gives 0.5 and then 0, so they
         // compare as equal.
         return (int) (100000 * (deviation - another.deviation));
    }
	
	public String toString() {
		// The constructor does not set bounds, so it must be assigned before toString is called.
		return "PointAngle: [startAngle: " + startAngle + ", sweepAngle: " + sweepAngle + ", bounds: (" + bounds.getWidth() +  " x " + bounds.getHeight() + ")" + bounds + ", deviation: " + deviation + "]";
	}
}
