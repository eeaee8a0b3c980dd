/*
 * Holds a shape comparison score plus an optional length score. The length score starts at -1,
 * meaning unset, and getOverallResult and toString include it only when it is non-negative.
 * Example: result 12 with length 3 gives 15; with the length unset, it gives 12.
 */
package eu.fenteno.mw.analyze.util;

public class CompareResult {
    private float lengthCompareResult = -1;
    private float result;

    public CompareResult(float result) {
        this.result = result;
    }

    public float getLengthCompareResult() {
        return lengthCompareResult;
    }

    public void setLengthCompareResult(float lengthCompareResult) {
        this.lengthCompareResult = lengthCompareResult;
    }

    public float getResult() {
        return result;
    }

    public void setResult(float result) {
        this.result = result;
    }

    public float getOverallResult() {
        float r = result;
        if (lengthCompareResult >= 0) {
            r += lengthCompareResult;
        }
        return r;
    }

    @Override
    public String toString() {
        return "CompareResult{" +
                "result=" + result +
                (lengthCompareResult >= 0 ? ", lengthResult=" + lengthCompareResult : "") +
                '}';
    }
}
