// Stand-in for the platform SDK's entry point (sdk.SdkManager, not served by any registry):
// it keeps the configuration it is started with and hands out the area state that the app's
// AreaCheckInterceptor fills from response headers.
package sdk

import android.app.Application
import app.area.AreaStateHolder
import sdk.config.AppConfig

object SdkManager {
    private val areaStateHolder = AreaStateHolder()

    /** The configuration handed over at start; the stand-in shows no area dialog of its own. */
    var config: AppConfig? = null
        private set

    fun initialize(application: Application, config: AppConfig) {
        this.config = config
    }

    fun getAreaStateHolder(): AreaStateHolder = areaStateHolder

    fun getNetworkMonitor(): AreaStateHolder = areaStateHolder
}
