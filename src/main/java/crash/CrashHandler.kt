package crash

import android.content.Context
import android.util.Log

/**
 * Uncaught-exception handler for non-release builds: the stack trace is written to the log and
 * kept in preferences for the next start, then the previous handler ends the process as usual.
 */
class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    private val previousHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val trace = Log.getStackTraceString(throwable)
        Log.e(TAG, trace)
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString("last_crash", trace).commit()
        previousHandler?.uncaughtException(thread, throwable)
    }

    companion object {
        private const val TAG = "CrashHandler"
    }
}
