package listeners

interface PermissionCallback {
    fun onGranted(requestCode: Int, permissions: Array<String>, grantResults: IntArray)

    fun onDenied()
}
