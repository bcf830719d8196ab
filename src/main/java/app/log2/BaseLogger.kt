/*
 * Base for the loggers: sendLog merges common device and SDK fields into a subclass's params. It
 * then hands the map, the subclass's logName and the given kind to the one sender held by each
 * instance. The OS version and device model are read once, when the companion is first used.
 */
package app.log2

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import app.dorrator.DatalakeLogSender
import app.dorrator.LogType

abstract class BaseLogger(
    val context: Context,
    private val eiCookie: String?,
    private val accessToken: String?,
    private val domain: String,
    private val serviceKey: String?,
) {

    companion object {
        @SuppressLint("AnnotateVersionCheck")
        private val osVersion: String = Build.VERSION.SDK_INT.toString()
        private val deviceModel: String = Build.MODEL;
    }

    abstract val logName: String

    private var sender = DatalakeLogSender(
        context = context,
        eiCookie = eiCookie,
        accessToken = accessToken,
    )

    /**
     * Common keys are put after the caller's entries, so a caller key with the same name is
     * overwritten; service_key is omitted when serviceKey is null.
     */
    fun withCommonParams(params: Map<String, String>): Map<String, String> {
        return mutableMapOf<String, String>().apply {
            putAll(params)
            put("sdk_ver", "5.0.2")
            put("domain", domain)
            serviceKey?.let { put("service_key", it) } ?: Unit
            put("os", "Android")
            put("os_ver", osVersion)
            put("device", deviceModel)
        }
    }

    fun sendLog(params: Map<String, String>, logType: LogType.Kind) {
        val p = withCommonParams(params)
        sender.send(
            "YOUR_APP_ID",
            "yvp",
            logName,
            p,
            logType,
        )
    }

    fun addListener(listener: LogType?) {
        // Replaces any earlier listener.
        sender.logTypeListener = listener
    }
}
