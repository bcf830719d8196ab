/*
 * Requests POST_NOTIFICATIONS on API 33 (TIRAMISU) and above when it is not yet granted. On older
 * versions nothing is requested. The answer arrives in the activity's onRequestPermissionsResult
 * with request code 1.
 */
package notification

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import jp.co.weltalin.android.realestate.TopActivity

class NotificationPermissionHelper {
    companion object {
        fun requestNotificationPermission(activity: TopActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission(activity)) {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1
                )
            }
        }

        fun hasNotificationPermission(activity: TopActivity): Boolean {
            return ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}
