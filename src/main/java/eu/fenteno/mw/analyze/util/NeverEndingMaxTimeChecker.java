/*
 * Measures nothing, so checkTime never throws and comparisons run without a time limit.
 */
package eu.fenteno.mw.analyze.util;

public class NeverEndingMaxTimeChecker implements CompareMaxTimeChecker {
    @Override
    public void checkTime() throws CompareMaxTimeExceededException {
        // never-ending
    }

    @Override
    public void startTime() {
        // no time measuring
    }
}
