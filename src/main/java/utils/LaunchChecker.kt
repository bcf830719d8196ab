package utils

import app.util2.AppPrefs
import jp.co.weltalin.android.realestate.managers.IntentManager

/**
 * Tells a first launch after install or update apart by the app version saved at the last launch.
 */
object LaunchChecker {
    fun isInstallLaunch(): Boolean {
        val app = IntentManager.getInstance() ?: return false
        return AppPrefs.getVersion(app) == null
    }

    fun isUpdateLaunch(): Boolean {
        val app = IntentManager.getInstance() ?: return false
        val savedVersion = AppPrefs.getVersion(app) ?: return false
        return savedVersion != app.version
    }

    fun saveLaunchVersion() {
        val app = IntentManager.getInstance() ?: return
        AppPrefs.setVersion(app)
    }
}
