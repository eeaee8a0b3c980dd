package eu.fenteno.mw.analyze.util;

/**
 * Comparison takes longer than the allowed time.
 */
public class CompareMaxTimeExceededException extends RuntimeException {
}
