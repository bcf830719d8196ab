/*
 * Sends error reports as monitoring logs: logError builds a map of the content id, error code,
 * error detail and current network type. It adds the action id when one was given and passes the
 * map to the base sendLog.
 */
package app.log2

import android.content.Context
import app.dorrator.LogType
import app.webclient.NetworkTypeDetector

class ErrorLogger(
    context: Context,
    eiCookie: String?,
    accessToken: String?,
    domain: String,
    serviceKey: String?,
    private val actionId: String?,
) : BaseLogger(
    context = context,
    eiCookie = eiCookie,
    accessToken = accessToken,
    domain = domain,
    serviceKey = serviceKey
) {

    companion object;

    override val logName: String = "yvp_sdk_error_log"

    /**
     * Each call builds a fresh map, so nothing carries over between errors; when actionId is null,
     * the entry has no action_id key.
     */
    fun buildParams(contentId: String, errorCode: Int, errorDetail: String): Map<String, String> {
        val p = mutableMapOf<String, String>()
        p["content_id"] = contentId
        p["error_code"] = errorCode.toString()
        p["error_detail"] = errorDetail
        // The network type (1 mobile, 2 Wi-Fi) is read each time params are built, not once per logger.
        p["bw"] = NetworkTypeDetector.getNetworkType(context).toString()
        actionId?.let {
            p["action_id"] = it
        }
        return p
    }

    fun logError(contentId: String, errorCode: Int, errorDetail: String) {
        sendLog(buildParams(contentId, errorCode, errorDetail), LogType.Kind.MONITORING_LOG)
    }

}
