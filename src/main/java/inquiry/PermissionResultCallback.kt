/*
 * Permission listener that starts location tracking on the preview once results arrive, without
 * reading the codes or results; a denial does nothing.
 */
package inquiry

import app.listing.PermissionListener

class PermissionResultCallback(private val estateMapPreview: EstateMapPreview) : PermissionListener {
    override fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        estateMapPreview.startLocationTracking()
    }

    override fun onPermissionsDenied() { }
}
