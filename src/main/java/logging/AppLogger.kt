package logging

import android.util.Log

/**
 * Writes to the system log. At LEVEL_RELEASE only warnings and errors are written.
 */
object AppLogger {
    const val LEVEL_DEBUG = 0
    const val LEVEL_RELEASE = 1

    private var logLevel = LEVEL_DEBUG

    @JvmStatic
    fun setLogLevel(level: Int) {
        logLevel = level
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        if (logLevel == LEVEL_DEBUG) Log.d(tag, message)
    }

    @JvmStatic
    fun d(tag: String, message: String) = debug(tag, message)

    @JvmStatic
    fun info(tag: String, message: String) {
        if (logLevel == LEVEL_DEBUG) Log.i(tag, message)
    }

    @JvmStatic
    fun i(tag: String, message: String) = info(tag, message)

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    /**
     * Lines go straight to the system log, so nothing is held back to write here.
     */
    @JvmStatic
    fun flush() {
    }
}
