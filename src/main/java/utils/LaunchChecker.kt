package utils

import app.util2.AppPrefs
import jp.co.weltalin.android.realestate.managers.IntentManager

/**
 * Tells a first launch after install or update apart by the app version saved at the last launch.
 * An empty saved version counts as none: the settings migration stores "" when there was no older
 * setting file, as on a fresh install.
 */
object LaunchChecker {
    fun isInstallLaunch(): Boolean {
        val app = IntentManager.getInstance() ?: return false
        return AppPrefs.getVersion(app).isNullOrEmpty()
    }

    fun isUpdateLaunch(): Boolean {
        val app = IntentManager.getInstance() ?: return false
        val savedVersion = AppPrefs.getVersion(app)?.takeIf { it.isNotEmpty() } ?: return false
        return savedVersion != app.version
    }

    fun saveLaunchVersion() {
        val app = IntentManager.getInstance() ?: return
        AppPrefs.setVersion(app)
    }
}
