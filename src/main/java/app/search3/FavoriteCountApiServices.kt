/*
 * Requests a favorite count and reports it through one FavoriteCountCallback. sendRequest builds a
 * map with the url and appid resolved from ApiUrls plus adId and bk, and passes it to
 * createJsonObjectRequest. The parseResponse and handleError overrides each forward their outcome
 * to the listener.
 */
package app.search3

import android.content.Context
import app.alert.json.JsonHelper
import app.endpoints.ApiUrls
import app.listing.FavoriteCountCallback
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

class FavoriteCountApiServices(
        private val mContext: Context,
        private val bk: String,
        private val adId: String,
        private val listener: FavoriteCountCallback
) : ApiRequest(mContext) {

    override fun getApiName(): String = FavoriteCountApiServices::class.java.simpleName

    fun buildQueryParams(): Map<String, String> {
        val result = HashMap<String, String>()
        val urlRecord = ApiUrls.MY_FAVORITE_COUNT_API_URL.resolve()
        result["url"] = urlRecord.url
        result["appid"] = urlRecord.appId
        result["adId"] = adId
        result["bk"] = bk
        return result
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result)
    }

    override fun parseResponse(response: JSONObject?) {
        val resultSetJson: JSONObject? = JsonHelper.optJSONObject(response, "ResultSet")
        // If no ResultSet object is obtained, count is null and the listener receives "". org.json
        // getString throws when ResultSet exists without a count key.
        val count: String? = resultSetJson?.getString("count")
        listener.onCountLoaded(count ?: "")
    }

    fun sendRequest() {
        createJsonObjectRequest(buildQueryParams())
    }
}
