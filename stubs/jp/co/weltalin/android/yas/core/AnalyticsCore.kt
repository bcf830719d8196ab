// Stand-in for the core singleton of the maker's app-analytics SDK (jp.co.weltalin.android.yas.core;
// minified in the app, so its real class and member names are unknown and plain names are used here).
// Not served by any registry; it keeps the settings and sends nothing.
package jp.co.weltalin.android.yas.core

class AnalyticsCore private constructor() {
    var logLevel: Int = 0
        private set
    var debugEndpoint: String? = null
        private set
    var debugEnabled: Boolean = false
        private set

    /** Sets the log level. */
    fun setLogLevel(level: Int) {
        logLevel = level
    }

    /** Sets the debug endpoint. */
    fun setDebugEndpoint(endpoint: String, enabled: Boolean) {
        debugEndpoint = endpoint
        debugEnabled = enabled
    }

    companion object {
        private val instance = AnalyticsCore()

        /** The singleton. */
        @JvmStatic
        fun getInstance(): AnalyticsCore = instance
    }
}
