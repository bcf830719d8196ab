package tracking

import android.content.Context
import app.login.LoginDataStore
import jp.co.weltalin.android.realestate.managers.LoginManager

/**
 * Counts the launches made without a login; the login promotion reads the count.
 */
object LaunchCounter {
    fun record(context: Context) {
        if (LoginManager.isLoggedIn()) {
            return
        }
        val store = LoginDataStore(context)
        val count = store.getLaunchCount()?.toIntOrNull() ?: 0
        store.putString("num_of_launched_app_with_no_credentials", (count + 1).toString())
    }
}
