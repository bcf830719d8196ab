/*
 * Sends log records to a datalake endpoint, whose URL is read from a string resource once at
 * construction, on a cached thread pool. send builds the headers and the merged parameters on the
 * calling thread, then submits a task that makes the HTTP request later on a pool thread. Repeated
 * sends can run at the same time on separate threads.
 */
package app.dorrator

import android.content.Context
import jp.co.weltalin.android.realestate.R
import app.webclient.CookieReader
import app.webclient.HttpRequester
import app.webclient.UserAgentBuilder
import java.util.concurrent.Executors

class DatalakeLogSender(
    private val context: Context,
    private val eiCookie: String?,
    private val accessToken: String?
) {
    private var sender = HttpRequester()

    private val executor = Executors.newCachedThreadPool()
    private val datalakeUrl = context.getString(R.string.yvp_datalake_url)

    val userAgent: String?
        get() = UserAgentBuilder(context).getUserAgent()

    val yahooCookie: String?
        get() = CookieReader().readCookie()

    // No listener is kept: reading always gives null and setting is ignored.
    var logTypeListener: LogType?
        get() = null
        set(value) {}

    /**
     * Each header is added only when its source is non-null, so the map can be empty. The access
     * token is sent as "Bearer " followed by the token.
     */
    fun buildHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = mutableMapOf()
        val userAgent = userAgent
        if (userAgent != null) {
            headers["User-Agent"] = userAgent
        }
        val webJCookie = yahooCookie
        if (webJCookie != null) {
            headers["x-z-yahooj-a-cookie"] = webJCookie
        }
        val ei = eiCookie
        if (ei != null) {
            headers["x-z-equipmentid"] = ei
        }
        if (accessToken != null) {
            headers["Authorization"] = "Bearer $accessToken"
        }
        return headers
    }

    /**
     * The caller's params are put after tk, p and d, so a caller key "d" would replace tableName.
     */
    fun buildParams(token: String, project: String, tableName: String, params: Map<String, String>): MutableMap<String, String> {
        val paramsWithToken: MutableMap<String, String> = mutableMapOf("tk" to token, "p" to project, "d" to tableName)
        paramsWithToken.putAll(params)
        return paramsWithToken
    }

    fun send(token: String, project: String, tableName: String, params: Map<String, String>, logType: LogType.Kind) {
        val headers = buildHeaders()
        val paramsWithToken = buildParams(token, project, tableName, params)
        // submit returns at once. An exception thrown by the request is held in the returned
        // Future, which is not kept.
        executor.submit(createSendTask(paramsWithToken, headers))
    }

    fun createSendTask(params: Map<String, String>, headers: Map<String, String>): Runnable {
        // The URL comes from the value read at construction, not from a fresh resource lookup.
        return Runnable { sender.request(datalakeUrl, null, params, headers) }
    }

}
