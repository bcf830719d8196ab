/*
 * Checks whether an Activity or Context holds a runtime permission, and asks for location access
 * from an Activity or a Fragment. Both request functions use request code 1, so the grant or
 * denial comes back to the caller's onRequestPermissionsResult under that code.
 */
package app.util2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.Fragment

class PermissionHelper {
    companion object {
        fun hasActivityPermission(activity: Activity, permission: String): Boolean {
            return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * True only for PERMISSION_GRANTED; a denied permission gives false.
         */
        fun hasContextPermission(context: Context, permission: String): Boolean {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * From Android 12 (API 31, S) up, fine and coarse location are asked for together; on
         * older versions only fine location is asked for.
         */
        fun requestLocationPermission(activity: Activity) {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    activity.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        1
                    )
                }
                else -> {
                    activity.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ),
                        1
                    )
                }
            }
        }

        /**
         * Same permissions and code as the Activity version, but the result is delivered to this
         * fragment's onRequestPermissionsResult.
         */
        fun requestLocationPermission(fragment: Fragment) {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    fragment.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        1
                    )
                }
                else -> {
                    fragment.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ),
                        1
                    )
                }
            }
        }
    }
}
