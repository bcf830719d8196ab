// Stand-in for the login SDK's set-up entry (sdk.YConnectSdk, not served by any registry): it opens
// the SDK's session store for the application.
package sdk

import android.content.Context
import session.SessionStore

class YConnectSdk private constructor() {
    fun init(context: Context) {
        SessionStore.getInstance().initialize(context.applicationContext)
    }

    companion object {
        private val instance = YConnectSdk()

        @JvmStatic
        fun getInstance(): YConnectSdk = instance
    }
}
