package app.listing

import app.listing2.AccountProfile

/**
 * Receives the items HistoryFetcher built from the looked-up properties, or a failure.
 */
interface ItemResultListener {
    fun onSuccess(items: List<AccountProfile>?)

    fun onFailure()
}
