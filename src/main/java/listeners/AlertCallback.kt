package listeners

/** Told when the alert settings have been read back from the alert API (or that failed). */
fun interface AlertCallback {
    fun onCompleteUpdate()
}
