/*
 * Stand-in for the maker's custom-log (access analytics) SDK, which no public registry serves.
 * It keeps the calls the app makes working: link modules and log lists are built as maps, the
 * logger keeps its started state, access token and common data, and each click, view and event
 * that would go to the analytics servers is written to the debug log instead.
 */
package jp.co.weltalin.android.customlog

import android.content.Context
import android.util.Log
import java.util.Properties

/** One link module: its section and links as key/value pairs. */
class CustomLogMap : HashMap<String, String>()

class CustomLogList<T> : ArrayList<T>()

/** Builds the link module of one section: each link name with its positions. */
class CustomLogLinkModuleCreator(private val sec: String) {
    private val links = LinkedHashMap<String, MutableList<String>>()

    fun addLinks(slk: String, pos: String): CustomLogLinkModuleCreator {
        links.getOrPut(slk) { mutableListOf() }.add(pos)
        return this
    }

    fun get(): CustomLogMap {
        val map = CustomLogMap()
        map["sec"] = sec
        for ((slk, positions) in links) map[slk] = positions.joinToString(",")
        return map
    }
}

class CustomLogger private constructor() {
    private var started = false
    private var accessToken: String? = null
    private val commonData = HashMap<String, String>()

    fun start(context: Context, config: Properties) {
        started = true
    }

    fun isStarted(): Boolean = started

    fun setValueToCommonData(key: String, value: String) {
        commonData[key] = value
    }

    fun setAccessToken(token: String) {
        accessToken = token
    }

    fun unsetAccessToken() {
        accessToken = null
    }

    companion object {
        private val instance = CustomLogger()

        @JvmStatic
        fun getInstance(): CustomLogger = instance
    }
}

class CustomLogSender(private val context: Context) {
    fun logClick(sec: String?, page: String?, rseq: String?, pos: String?) {
        Log.d(TAG, "click $sec $page.$rseq.$pos")
    }

    fun logView(sec: String?, links: CustomLogList<CustomLogMap>, params: Map<String, String>) {
        Log.d(TAG, "view $sec $params links=${links.size}")
    }

    fun logEvent(event: String, params: Map<String, String>) {
        Log.d(TAG, "event $event $params")
    }

    private companion object {
        const val TAG = "CustomLog"
    }
}

class CustomLogEICookieManagerErrorInfo(val errorCode: Int, val errorMessage: String?)

interface CustomLogEICookieManagerListener {
    fun onGenerateFail(errorInfo: CustomLogEICookieManagerErrorInfo?)
    fun onGenerateStart()
    fun onGenerateSuccess()
}

/** The identification cookie is generated locally; there is no server to sync it with. */
class CustomLogEICookieManager(private val context: Context) {
    private var listener: CustomLogEICookieManagerListener? = null

    private val prefs = context.getSharedPreferences("customlog_eicookie", Context.MODE_PRIVATE)

    /** The generated cookie, kept across starts; null before the first generation. */
    fun getEICookie(): String? = prefs.getString("eicookie", null)

    fun setCustomLogEICookieManagerListener(listener: CustomLogEICookieManagerListener?) {
        this.listener = listener
    }

    fun generateEICookie() {
        listener?.onGenerateStart()
        if (getEICookie() == null) {
            prefs.edit().putString("eicookie", java.util.UUID.randomUUID().toString()).apply()
        }
        listener?.onGenerateSuccess()
    }

    fun startEICookieSync() {}
}

/** Session start and end marks of the analytics SDK. */
object CustomLogAnalytics {
    @JvmStatic fun sessionActive(context: Context) {}
    @JvmStatic fun sessionActivePush(context: Context) {}
    @JvmStatic fun sessionInactive(context: Context) {}
    @JvmStatic fun sessionInactivePush(context: Context) {}
    @JvmStatic fun sessionFlowFrom(from: String) {}
}
