/*
 * Sets up the YAS analytics sender from a Context: it initializes the sender with an app id and
 * site id, sets the core's log level, gives dev and staging builds a debug endpoint and records a
 * device type.
 */
package app.util2

import android.content.Context
import app.tracking.AnalyticsEventSender

class YasSetup private constructor() {
    companion object {
        /**
         * YAS 初期化
         */
        fun initialize(context: Context) {
            // Any exception is swallowed, so steps after a failing one are skipped and the caller
            // never sees the failure.
            try {
                AnalyticsLogger.logDebug(YasSetup::class.java.simpleName, "### YAS初期化 start")

                AnalyticsEventSender.initialize(context, "YOUR_YAS_APP_ID", null)
                AnalyticsEventSender.setSiteId("realestate")

                val yas = jp.co.weltalin.android.yas.core.AnalyticsCore.getInstance()
                yas.setLogLevel(4)

                if (BuildEnvironment.isDev || BuildEnvironment.isStaging) {
                    yas.setDebugEndpoint("",true)
                }

                val device = if (DeviceEnvironment.isWebViewAvailable()) "tablet" else "smartphone"
                AnalyticsEventSender.setDeviceType(device)
                AnalyticsLogger.logDebug(YasSetup::class.java.simpleName, "### YAS初期化 end")
            } catch (e: Exception) {
                // ignored
            }
        }
    }
}
