package app.listing

/**
 * Receives the answer to a permission request that TopActivity made for a screen.
 */
interface PermissionListener {
    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)

    fun onPermissionsDenied()
}
