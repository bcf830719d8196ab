/*
 * Sends one blocking HTTP request and returns the raw result, with debug logging along the way.
 * `request` applies the retry count and timeout, builds the request parameters, runs them through
 * `okHttpManager` with the chosen method, and then writes two debug log entries. One entry comes
 * from the shared listener formatter. The other comes from `buildLogMessage`, which writes a
 * status tag, response code, URL, API kind, exception message and body into one string.
 */
package jp.co.weltalin.android.realestate.managers

import android.content.Context
import app.search4.AppConfig
import app.util2.AnalyticsLogger
import app.util2.BuildEnvironment
import org.json.JSONObject

internal class SyncApiClientImpl(mContext: Context) : ApiManagerBase(mContext), HttpRequester {
    private val mTag = HttpRequester::class.java.simpleName

    override fun getApiName(): String {
        return mTag
    }

    override fun parseResponse(response: JSONObject?) {

    }

    /**
     * Returns an empty string when `BuildEnvironment.isEnabled` is set or `result` is null. A
     * canceled result yields only the header and the cancel line, with no code, URL or body.
     */
    private fun buildLogMessage(tag: String, result: OkHttpCommonManager.Result?): String {
        if (BuildEnvironment.isEnabled) {
            return ""
        }
        val sb: StringBuilder = StringBuilder()
        if (!AppConfig.isRelease && result != null) { // デバッグ時のみログが流れる
            sb.append("response [$tag] ")
            if (result.isCanceled) {
                sb.append("\nrequest canceled")
            } else {
                // A result whose code equals `unknownCode` prints "responseCode[---]" instead of
                // the number.
                if (result.responseCode != OkHttpCommonManager.unknownCode) {
                    sb.append("responseCode[" + result.responseCode + "]")
                } else {
                    sb.append("responseCode[" + "---" + "]")
                }

                // The request name is added only when it is non-null and non-empty.
                if ((result.requestParam?.requestName ?: "").length > 0) {
                    sb.append(" requestName[" + result.requestParam?.requestName + "]")
                }
                sb.append("\nurl[" + result.url + "]")
                result.apiKind?.let {
                    sb.append("\napiKind[" + result.apiKind!!.textLabel + "]")
                }
                result.exception?.let {
                    sb.append("\nthrow exception message[" + result.exception!!.message + "]")
                }
                result.body?.let {
                    sb.append("\n=== response body ===\n" + result.body + "\n")
                }
            }
        }
        return sb.toString()
    }

    override fun request(param: Map<String, String>, hasAccessToken: Boolean, headers: Map<String, String>, method: OkHttpCommonManager.SendType, retryCount: Int, timeOutMillisecond: Long): OkHttpCommonManager.Result? {
        // The timeout and retry count are set before the request is built and executed, so this
        // call uses them.
        setTimeout(retryCount, timeOutMillisecond)
        val requestParam: OkHttpCommonManager.RequestParam = makeRequestParam(param, hasAccessToken, headers)
        val result: OkHttpCommonManager.Result? = okHttpManager.executeWithMethod(requestParam, method)
        AnalyticsLogger.logDebug(SyncApiClientImpl::class.java.simpleName, OkHttpCommonManager.BaseListener().formatLog(method.name, result))
        // The tag is "success" only for code 200. A null result, a 201 or a 404 are all tagged
        // "failure".
        val ret = buildLogMessage(if (result != null && result.responseCode == 200) "success" else "failure", result)
        AnalyticsLogger.logDebug("SyncApiClient", ret)
        return result
    }

    override fun handleError(reqResult: OkHttpCommonManager.Result?) {

    }
}
