// Stand-in for the core singleton of the maker's app-analytics SDK (jp.co.weltalin.android.yas.core;
// obfuscated in the app as b_2, with d = instance, i = log level, h = debug endpoint). Not served by
// any registry; it keeps the settings and sends nothing.
package jp.co.weltalin.android.yas.core

@Suppress("ClassName")
class b_2 private constructor() {
    var logLevel: Int = 0
        private set
    var debugEndpoint: String? = null
        private set
    var debugEnabled: Boolean = false
        private set

    /** Sets the log level. */
    fun i(level: Int) {
        logLevel = level
    }

    /** Sets the debug endpoint. */
    fun h(endpoint: String, enabled: Boolean) {
        debugEndpoint = endpoint
        debugEnabled = enabled
    }

    companion object {
        private val instance = b_2()

        /** The singleton. */
        @JvmStatic
        fun d(): b_2 = instance
    }
}
