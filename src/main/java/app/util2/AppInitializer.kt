/*
 * Starts the SDK with a config, takes AdjustTracker offline and sends unsent crash reports. It
 * then ties crash collection and tracking to network availability for as long as the app runs.
 */
package app.util2

import android.app.Application
import app.area.AreaType
import app.realestate.core.CrashReporter
import sdk.SdkManager
import sdk.config.AppConfig

object AppInitializer {
    fun initialize(application: Application) {
        val config = AppConfig(
            AppConfig.AppConfigOptions(null, null, true),
        )
        SdkManager.initialize(application, config)

        AdjustTracker.goOffline()

        CrashReporter.sendUnsentReports()

        // ネットワークステータス監視
        val areaLiveData = SdkManager.getNetworkMonitor().getNetworkStatus()
        // observeForever has no lifecycle owner, and this code never removes the observer. Any
        // status other than AVAILABLE turns both crash collection and tracking off.
        areaLiveData.observeForever { onNetworkChanged(it == AreaType.AVAILABLE) }
    }

    private fun onNetworkChanged(isInternetAvailable: Boolean) {
        CrashReporter.setCollectionEnabled(isInternetAvailable)

        AdjustTracker.setTrackingEnabled(isInternetAvailable)
    }
}
