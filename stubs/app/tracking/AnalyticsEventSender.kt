// Stand-in for the maker's app-analytics SDK entry point (app.tracking.AnalyticsEventSender as the
// app names it; not served by any registry). Nothing is sent: it keeps the app id, site id and
// device type the app sets, so YasSetup runs unchanged.
package app.tracking

import android.content.Context

object AnalyticsEventSender {
    var appId: String? = null
        private set
    var siteId: String? = null
        private set
    var deviceType: String? = null
        private set

    @JvmStatic
    fun initialize(context: Context, appId: String, options: Map<String, String>?) {
        this.appId = appId
    }

    @JvmStatic
    fun setSiteId(siteId: String) {
        this.siteId = siteId
    }

    @JvmStatic
    fun setDeviceType(deviceType: String) {
        this.deviceType = deviceType
    }
}
