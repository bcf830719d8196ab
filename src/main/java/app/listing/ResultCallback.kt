package app.listing

/** A value fetched in the background, or the failure to get it. */
interface ResultCallback<T> {
    fun onSuccess(result: T)
    fun onFailure()
}
