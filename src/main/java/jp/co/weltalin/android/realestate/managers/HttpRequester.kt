/*
 * Abstracts one HTTP call that returns an OkHttpCommonManager.Result directly. Its defaults are
 * GET, no access token, no extra headers, no retries and the shared timeout.
 */
package jp.co.weltalin.android.realestate.managers

interface HttpRequester {
    fun request(param: Map<String, String>,
                hasAccessToken: Boolean = false,
                headers: Map<String, String> = emptyMap(),
                method: OkHttpCommonManager.SendType = OkHttpCommonManager.SendType.SEND_GET,
                retryCount: Int = 0,
                timeOutMillisecond: Long = OkHttpCommonManager.timeoutMillis): OkHttpCommonManager.Result?
}
