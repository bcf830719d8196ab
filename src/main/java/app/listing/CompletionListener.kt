package app.listing

/**
 * A background step reports how it ended: done, failed, or done with nothing to report. Callers
 * that only wait for the end implement onComplete alone.
 */
fun interface CompletionListener {
    fun onComplete()

    fun onError() {}

    fun onEmpty() {}
}
