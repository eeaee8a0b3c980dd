/*
 * Enforces a limit of maxTime milliseconds counted from the last startTime call. If startTime was
 * never called, startTime is zero, so any practical limit counts as exceeded at once.
 */
package eu.fenteno.mw.analyze.util;

public class DefaultMaxTimeChecker implements CompareMaxTimeChecker {
    private long startTime;
    private long maxTime;

    public DefaultMaxTimeChecker(long maxTime) {
        this.maxTime = maxTime;
    }

    @Override
    public void checkTime() throws CompareMaxTimeExceededException {
        // abort the comparison if too much time has passed
        if (System.currentTimeMillis() - startTime > maxTime) {
            throw new CompareMaxTimeExceededException();
        }
    }

    @Override
    public void startTime() {
        startTime = System.currentTimeMillis();
    }
}
