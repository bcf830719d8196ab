/*
 * Static logger switched by an enabled flag and a minimum level; error and info messages are
 * written to the Android log under the tag "Approach" in the form "[tag] message".
 */
package approach.sdk;

import android.util.Log;

public class ApproachLogger {

    /**
     * A Boolean, so a null value also disables logging through the Boolean.TRUE.equals checks.
     */
    public static Boolean enabled = true;
    /**
     * Public and mutable and read on each call: a message passes only when this level's ordinal
     * does not exceed the message's.
     */
    public static LogLevel2 level = LogLevel2.Info;

    // debug output is built but not written
    public static void debug(String tag, String message) {
        if(!Boolean.TRUE.equals(enabled)) {
            return;
        }
        if(level.ordinal() > LogLevel2.Debug.ordinal()) {
            return;
        }

        StringBuilder log = new StringBuilder();
        log.append("[")
            .append(tag)
            .append("] ")
            .append(message);
    }

    public static void debugWithThrowable(String tag, String message, Exception t) {
        if(!Boolean.TRUE.equals(enabled)) {
            return;
        }
        if(level.ordinal() > LogLevel2.Debug.ordinal()) {
            return;
        }

        StringBuilder log = new StringBuilder();
        log.append("[")
            .append(tag)
            .append("] ")
            .append(message);
    }

    public static void error(String tag, String message) {
        if(!Boolean.TRUE.equals(enabled)) {
            return;
        }
        // Example: with the default Info level, 1 > 2 is false so errors are written, while debug
        // checks 1 > 0 and returns.
        if(level.ordinal() > LogLevel2.Error.ordinal()) {
            return;
        }

        StringBuilder log = new StringBuilder();
        log.append("[")
            .append(tag)
            .append("] ")
            .append(message);
        android.util.Log.e("Approach", log.toString());
    }

    public static void errorWithTrace(String tag, String message, Exception t) {
        if(!Boolean.TRUE.equals(enabled)) {
            return;
        }
        if(level.ordinal() > LogLevel2.Error.ordinal()) {
            return;
        }

        StringBuilder log = new StringBuilder();
        log.append("[")
            .append(tag)
            .append("] ")
            .append(message);
        android.util.Log.e("Approach", log.toString());
        // The exception is passed only to debugWithThrowable, which still needs the Debug level to
        // get past its checks.
        debugWithThrowable(tag, "Stack Trace:", t);
    }

    public static void info(String tag, String message) {
        if(!Boolean.TRUE.equals(enabled)) {
            return;
        }
        if(level.ordinal() > LogLevel2.Info.ordinal()) {
            return;
        }

        StringBuilder log = new StringBuilder();
        log.append("[")
            .append(tag)
            .append("] ")
            .append(message);
        android.util.Log.i("Approach", log.toString());
    }

    /**
     * Declaration order sets the ordinals Debug 0, Info 1 and Error 2, which the level checks
     * compare, so reordering changes the filtering.
     */
    public enum LogLevel2 {
        Debug,
        Info,
        Error
    }
}
