package app.listing

import org.json.JSONObject

/** The condition counts SearchCountRequester gathered, with the total and the id of the request round. */
fun interface MapResultCallback<T> {
    fun onCountsReady(results: T, total: Int, json: JSONObject?, requestId: Long)
}
