package eu.fenteno.mogulib2.util;

/**
 * Static logging facade handing every call on to android.util.Log, so callers need not import
 * the Android class themselves.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * The throwable's stack trace is logged with the message.
     */
    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * level is one of android.util.Log's levels, e.g. 3 for DEBUG.
     */
    public static boolean isLoggable(String tag, int level) {
        // The answer comes from Android and depends on the log level set for the tag on the
        // device.
        return android.util.Log.isLoggable(tag, level);
    }
}
