/*
 * Holds constant debug switches and a log-level enum; DEBUG and INFO are true, while FINE, PF and
 * COMPARE_ARCS_ONLY are false.
 */
package eu.fenteno.mw.shapes.util;

public interface Debug {

    enum Lvl {
        ERR, WRN, INF, DBG, TRC
    }

    boolean DEBUG = true;

    boolean INFO = true;

    boolean FINE = false;

    boolean PF = false;

    boolean COMPARE_ARCS_ONLY = false;


}
