/*
 * Logs one monitoring entry per response, the same kind ErrorLogger uses, told apart by logName.
 * logResponse builds a map of the content id, status code, response time and network type and
 * passes it to the base sendLog.
 */
package app.log2

import android.content.Context
import app.dorrator.LogType
import app.webclient.NetworkTypeDetector

class FeApiLogger(
    context: Context,
    eiCookie: String?,
    accessToken: String?,
    domain: String,
    serviceKey: String?,
) : BaseLogger(
    context = context,
    eiCookie = eiCookie,
    accessToken = accessToken,
    domain = domain,
    serviceKey = serviceKey
) {

    companion object;

    override val logName: String = "yvp_sdk_feapi_log"

    fun buildParams(
        contentId: String,
        statusCode: Int,
        responseTime: Long
    ): Map<String, String> {
        val p = mutableMapOf<String, String>()
        p["content_id"] = contentId
        p["status_code"] = statusCode.toString()
        // Written as given, with no unit conversion, so the log shows whatever unit the caller
        // measured in.
        p["response_time"] = responseTime.toString()
        // The network type (1 mobile, 2 Wi-Fi) is read again for each response logged.
        p["bw"] = NetworkTypeDetector.getNetworkType(context).toString()
        return p
    }

    fun logResponse(contentId: String, statusCode: Int, responseTime: Long) {
        sendLog(
            buildParams(contentId, statusCode, responseTime),
            LogType.Kind.MONITORING_LOG
        )
    }


}
