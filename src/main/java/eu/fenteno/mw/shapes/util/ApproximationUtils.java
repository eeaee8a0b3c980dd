/*
 * Holds only a named logger, and its private constructor blocks instantiation from outside the
 * class.
 */
package eu.fenteno.mw.shapes.util;

public class ApproximationUtils {

    private static final L LOG = L.getLog(ApproximationUtils.class.getSimpleName());

    private ApproximationUtils() {
    }

}
