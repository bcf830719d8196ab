// Stand-in for the push platform SDK's logger (push.util.PushLog, from the maker's push SDK that no
// registry serves): writes to android.util.Log under the caller's tag.
package push.util;

import android.util.Log;

/**
 * The one-letter methods only forward to the spelled-out methods of the same level, so both names
 * log alike.
 */
public final class PushLog {
    private PushLog() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }
}
