/*
 * Requests a URL for the campaign id held in the shared banner property and reports the result
 * through an optional ResultCallback. load() sends the app id, the campaign id and lotGeoUrl.
 * parseResponse reads ResultSet.Result.Url and calls onSuccess when that URL is non-empty, and
 * onFailure otherwise.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import app.alert.json.JsonHelper
import app.listing.ResultCallback
import org.json.JSONObject
import app.util2.ApiParamBuilder

class ZubatokuApiService(context: Context, private val listener: ResultCallback<String>?) :
    ApiRequest(context) {

    override fun getApiName(): String {
        return ZubatokuApiService::class.java.simpleName
    }

    override fun parseResponse(jsonResponse: JSONObject?) {
        // A null reply returns without calling the listener.
        if (jsonResponse == null) return
        try {
            var url: String = ""
            // Each level is checked with has before getJSONObject. A level that exists but is not
            // an object throws and lands in the catch, which reports onFailure.
            if (jsonResponse.has("ResultSet") &&
                jsonResponse.getJSONObject("ResultSet").has("Result") &&
                jsonResponse.getJSONObject("ResultSet")
                    .getJSONObject("Result").has("Url")
            ) {
                url = JsonHelper.getStringOrEmpty(
                    jsonResponse.getJSONObject("ResultSet")
                        .getJSONObject("Result"), "Url"
                )
            } else {
                jsonResponse.has("Error")
            }

            // コールバックを使用
            if (listener != null) {
                // An absent Url and an empty Url both end in onFailure.
                if (!TextUtils.isEmpty(url)) {
                    listener.onSuccess(url)
                } else {
                    listener.onFailure()
                }
            }
        } catch (ex: Exception) {
            // 解析エラーが発生した場合
            if (listener != null) {
                listener.onFailure()
            }
        }
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        if (listener != null) {
            listener.onFailure()
        }
    }

    private fun buildParams(): Map<String, String> {
        val apiUrl = ApiParamBuilder.lotGeoUrl
        val appId = ApiParamBuilder.getAppId()

        val params: MutableMap<String, String> = HashMap<String, String>()
        params.put("url", apiUrl)
        params.put("appid", appId)
        params.put("campaign_id", campaignId)
        return params
    }

    fun load() {
        createJsonObjectRequest(this.buildParams())
    }

    /**
     * Read once at construction. An unset banner property or campaign id is sent as an empty
     * campaign_id.
     */
    private var campaignId: String =
        (context.applicationContext as IntentManager).bannerProperty?.campaignId ?: ""
}
