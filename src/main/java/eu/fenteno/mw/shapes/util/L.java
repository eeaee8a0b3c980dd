/*
 * Minimal logger that prints to standard output, prefixing each message with its name. Debug
 * output is enabled only for names in the static set filled when the class loads. Info and error
 * checks always pass, and trace never does. getLog creates a new instance on each call.
 */
package eu.fenteno.mw.shapes.util;

import java.util.HashSet;
import java.util.Set;

public class L {
    public enum Lvl {ERR, WRN, INF, DBG, TRC}

    static Set<String>logNames = new HashSet<>();


    static {
        logNames.add("SignDetailComparer");
        logNames.add("CompletedSign");
        logNames.add("SignDetailModel");
    }

    private String logname;


    public L(String logname){
        this.logname = logname;
    }

    public static L getLog(String logname) {
        return new L(logname);
    }

    public boolean isDbg() {
        return matchingLogname();
    }

    public boolean isInfo() {
        return true;
    }

    public boolean isTrace() {
        return false;
    }

    public boolean isError() {
        return true;
    }

    private boolean matchingLogname() {
        return logname != null && logNames.contains(logname);
    }

    public void d(String msg) {
        if (isDbg()) {
            System.out.println(logname + ": " + msg);
        }
    }

    public void e(String msg) {
        if (isError()) {
            System.out.println(logname + ": " + msg);
        }
    }
}
