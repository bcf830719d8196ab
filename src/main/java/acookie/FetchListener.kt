/*
 * Receives one outcome of a fetch: success, a warning with its response, or failure with an error.
 */
package acookie

internal interface FetchListener {
    fun onSuccess(response: ACookieResponse)
    fun onWarning(response: ACookieResponse)
    fun onFailure(response: ACookieResponse?, error: ACookieError)
}
