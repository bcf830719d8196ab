// Stand-in for the SDK diagnostics facility (diagnostics.Diagnostics, served by no registry):
// a logger that is off unless switched on, writing to logcat, and an error report to logcat.
package diagnostics

import android.util.Log

class Diagnostics private constructor() {
    class Logger {
        var isEnabled: Boolean = false

        fun log(message: String) {
            if (isEnabled) Log.d(TAG, message)
        }
    }

    private val logger = Logger()

    fun logger(): Logger = logger

    fun report(t: Throwable) {
        Log.e(TAG, "reported", t)
    }

    companion object {
        private const val TAG = "Diagnostics"

        @get:JvmName("instanceValue")
        val instance: Diagnostics = Diagnostics()

        @JvmStatic
        fun getInstance(): Diagnostics = instance
    }
}
