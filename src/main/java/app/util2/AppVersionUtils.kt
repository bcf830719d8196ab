/*
 * Compares the version string stored in AppPrefs with the literal "3.7.9" and rewrites it through
 * AppPrefs.setVersion when it is missing or differs. All three functions return quietly when
 * IntentManager.getInstance() yields null.
 */
package app.util2

import jp.co.weltalin.android.realestate.managers.IntentManager

class AppVersionUtils {
    companion object {

        fun isUpdateRequired(
        ): Boolean {
            val manager = IntentManager.getInstance() ?: return false
            val version = AppPrefs.getVersion(manager)
            if (version.isNullOrEmpty()) {
                return false
            }
            // Any stored value other than exactly "3.7.9" counts as requiring an update, whether
            // it is higher or lower.
            if (version != "3.7.9") {
                return true
            }
            return false
        }

        fun isVersionMissing(
        ): Boolean {
            val manager = IntentManager.getInstance() ?: return false
            val version = AppPrefs.getVersion(manager)
            if (version.isNullOrEmpty()) {
                return true
            }
            return false
        }

        fun clearVersionIfNeeded(
        ) {
            // A missing version and a differing one both end in the same setVersion call. The
            // early return skips the second check.
            if (AppVersionUtils.isVersionMissing()) {
                val manager = IntentManager.getInstance() ?: return
                AppPrefs.setVersion(manager)
                return
            }
            if (AppVersionUtils.isUpdateRequired()) {
                val manager = IntentManager.getInstance() ?: return
                AppPrefs.setVersion(manager)
            }
        }
    }
}
