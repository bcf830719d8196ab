package app.listing

/**
 * The microphone permission steps of voice input: explain why it is needed, then take the result.
 */
interface PermissionCallback {
    fun showMicPermissionDialog()

    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResult: IntArray)
}
