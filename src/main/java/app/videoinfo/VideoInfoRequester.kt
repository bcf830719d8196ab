/*
 * Fetches video info for one content ID over HTTP and hands either the parsed JSON or a
 * PlayerError to a ResultListener. request builds the URL, extra params and an optional cookie
 * header, then passes them to a new HttpRequester along with a listener made by
 * createResponseListener. That listener logs the status code and response time through a new
 * FeApiLogger on the main looper, then either parses the body into a JSONObject or forwards the
 * error.
 */
package app.videoinfo

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.log2.FeApiLogger
import app.util2.BuildEnvironment
import params.PlayerParams
import request.RequestParams
import jp.co.weltalin.android.realestate.R
import app.webclient.CookieReader
import app.webclient.HttpRequester
import org.json.JSONException
import org.json.JSONObject
import yvp.player.error.PlayerError

class VideoInfoRequester(private val context: Context) {

    /**
     * Exactly one of these is called for each request: onSuccess with the parsed body, or onError.
     */
    interface ResultListener {
        fun onError(playerError: PlayerError)
        fun onSuccess(json: JSONObject)
    }

    fun request(requestParams: RequestParams, playerParams: PlayerParams?, resultListener: ResultListener) {

        val url = buildRequestUrl(requestParams)
        val params = requestParams.extraParams
        val headers = buildHeaders()
        val responseListener = createResponseListener(resultListener, requestParams.domain, requestParams.contentId, playerParams)

        // A new client is created for each request, so no HttpRequester is shared between calls.
        val apiClient = createApiClient()
        apiClient.request(url, responseListener, params, headers)
    }

    /**
     * When readCookie returns null, the map is sent empty.
     */
    fun buildHeaders(): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        readCookie()?.let {
            headers["x-z-yahooj-a-cookie"] = it
        }
        return headers
    }

    fun readCookie(): String? {
        return CookieReader().readCookie()
    }

    fun createApiClient(): HttpRequester {
        return HttpRequester()
    }

    fun createResponseListener(resultListener: ResultListener, domain: String, contentId: String, playerParams: PlayerParams?): HttpRequester.ResponseListener {
        return object : HttpRequester.ResponseListener {
            /**
             * Logging is posted before the result is delivered, but it runs later on the main
             * thread. Parsing and the callback happen on whatever thread the requester calls this
             * from.
             */
            override fun onSuccess(result: String, statusCode: Int, responseTime: Long) {
                logOnMainThread(playerParams?.eiCookie, playerParams?.accessToken, domain, playerParams?.serviceKey, contentId, statusCode, responseTime)
                notifyResult(result, resultListener)
            }

            override fun onFailure(error: PlayerError, statusCode: Int?, responseTime: Long?) {
                // A failure missing either the status code or the response time is not logged, but
                // the error is still passed on.
                if (statusCode != null && responseTime != null) {
                    logOnMainThread(playerParams?.eiCookie, playerParams?.accessToken, domain, playerParams?.serviceKey, contentId, statusCode, responseTime)
                }
                notifyError(error, resultListener)
            }
        }
    }

    /**
     * The log call always runs on the main looper, whatever thread this is called from.
     */
    fun logOnMainThread(eiCookie: String?, accessToken: String?, domain: String, serviceKey: String?, contentId: String, statusCode: Int, responseTime: Long) {
        val logger = createLogger(eiCookie, accessToken, domain, serviceKey)
        Handler(Looper.getMainLooper()).post(createLogTask(logger, contentId, statusCode, responseTime))
    }

    /**
     * A new logger is built for each response, from the nullable player values and the request
     * domain.
     */
    fun createLogger(eiCookie: String?, accessToken: String?, domain: String, serviceKey: String?): FeApiLogger {
        val logger = FeApiLogger(context, eiCookie, accessToken, domain, serviceKey)
        logger.addListener(null)
        return logger
    }

    fun createLogTask(logger: FeApiLogger, contentId: String, statusCode: Int, responseTime: Long): Runnable {
        return Runnable {
            logTask(logger, contentId, statusCode, responseTime)
        }
    }

    private fun logTask(logger: FeApiLogger, contentId: String, statusCode: Int, responseTime: Long) {
        logger.logResponse(contentId, statusCode, responseTime)
    }

    fun notifyResult(result: String, resultListener: ResultListener) {
        try {
            // onSuccess runs inside the try, so a JSONException thrown by the listener itself is
            // also reported through onError as CANNOT_PARSE_JSON.
            val json = JSONObject(result)
            resultListener.onSuccess(json)
        } catch (e: JSONException) {
            e.printStackTrace()
            resultListener.onError(PlayerError.withCause(PlayerError.CANNOT_PARSE_JSON, e))
        }
    }

    fun notifyError(error: PlayerError, resultListener: ResultListener) {
        resultListener.onError(error)
    }

    fun buildRequestUrl(requestParams: RequestParams): String {
        // If apiBaseUrl is set to B, the result is B + "/v1/content/" + contentId. Otherwise
        // isDefaultHost chooses between the built-in host and the yvp_base_url resource, with no
        // slash added.
        val baseUrl = BuildEnvironment.apiBaseUrl?.plus("/") ?: if (requestParams.isDefaultHost) "https://video-service.example/" else context.getString(R.string.yvp_base_url)
        val cid = requestParams.contentId
        return baseUrl + "v1/content/" + cid
    }
}
