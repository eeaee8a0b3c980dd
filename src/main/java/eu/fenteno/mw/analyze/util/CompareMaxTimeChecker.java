/*
 * Time budget for comparisons: startTime begins it, and checkTime throws once it is exceeded.
 */
package eu.fenteno.mw.analyze.util;

public interface CompareMaxTimeChecker {
    void checkTime() throws CompareMaxTimeExceededException;

    void startTime();
}
