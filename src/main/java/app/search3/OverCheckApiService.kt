/*
 * Checks whether the given ids still return any listings and, if none of the requests sent returns
 * any, sets the inquiry flag for the category. Each request method sets apiType, increments
 * pendingCount and sends one or more requests. parseResponse parses with the parser for the
 * current apiType, records whether anything came back and decrements the count. Errors are neither
 * shown nor retried, and handleError only logs.
 */
package app.search3

import android.text.TextUtils
import app.alert.json.MansionParser
import app.alert.json.PropertyJsonParser
import app.alert.json.RentalParser
import app.endpoints.ApiUrls
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.util2.AnalyticsLogger
import app.util2.InquiryUtils
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiManagerBase
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

class OverCheckApiService(private val topActivity: TopActivity, private var kind: EstateCategory) : ApiManagerBase(topActivity) {

    init {
        // This is set in init, so every request from this instance suppresses error display and is
        // sent only once.
        this.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        this.setRetry(false, 0)
    }

    override fun getApiName(): String {
        return OverCheckApiService::class.java.simpleName
    }

    /**
     * A single value for the whole instance, so every response is parsed with the type that was
     * set most recently.
     */
    private var apiType: ApiType? = null
    /**
     * The number of requests sent and not yet parsed.
     */
    private var pendingCount = 0
    /**
     * Once true it stays true for the life of the instance, which blocks the flag.
     */
    private var hasResults = false

    override fun parseResponse(jSONObject: JSONObject?) {
        if (jSONObject == null)
            // A null response returns before the decrement, so that request stays counted as
            // pending.
            return
        var list: List<*>? = null
        when (this.apiType) {
            ApiType.NEW_API -> list = MansionParser.parseMansions(jSONObject)
            ApiType.RENTAL_API -> list = RentalParser.parseSummaries(jSONObject)
            ApiType.USED_API -> list = PropertyJsonParser.parseProperties(jSONObject)
            else -> {}
        }
        if (!list.isNullOrEmpty()) {
            hasResults = true
        }
        // Once every request has answered without results, set the flag
        this.pendingCount -= 1
        // Example: requestRentalApi with both lists non-empty makes the count 2; the first empty
        // response brings it to 1 with no flag, and the second brings it to 0 and sets the flag;
        // if either had items, no flag is set. intentManager is dereferenced with !!.
        if (this.pendingCount <= 0 && !this.hasResults) {
            InquiryUtils.setInquiryFlag(this.kind, this.intentManager!!, true)
        }
    }

    fun requestNewApi(idList: List<String>) {
        this.apiType = ApiType.NEW_API
        val resolve = ApiUrls.NEW_BUILD_API_URL.resolve()
        val hashMap = HashMap<String, String>()
        hashMap["appid"] =resolve.appId
        hashMap["layout"] = "json"
        hashMap["b"] = "1"
        hashMap["n"] = "10"
        // The ids are joined with spaces into a single "bid" value.
        hashMap["bid"] = TextUtils.join(" ", idList)
        hashMap[".src"] = "rest_app_android"
        hashMap["url"] = resolve.url
        this.pendingCount += 1
        createJsonObjectRequest(hashMap)
    }

    fun requestRentalApi(adIdList: List<String>, propertyIdList: List<String>) {
        this.apiType = ApiType.RENTAL_API
        // Each non-empty list sends its own request; if both lists are empty nothing is sent, so
        // the count is unchanged and no flag can be set.
        if (adIdList.isNotEmpty()) {
            val resolve = ApiUrls.RENT_ADS_API_URL.resolve()
            val hashMap = HashMap<String, String>()
            hashMap["appid"] = resolve.appId
            hashMap["ad_id"] = TextUtils.join(" ",adIdList)
            hashMap["url"] = resolve.url
            hashMap[".src"] = "rest_app_android"
            this.pendingCount += 1
            createJsonObjectRequest(hashMap)
        }
        if (propertyIdList.isNotEmpty()) {
            val resolve = ApiUrls.RENT_PROPERTY_API_URL.resolve()
            val hashMap = HashMap<String, String>()
            hashMap["appid"] = resolve.appId
            hashMap["property_id"] = TextUtils.join(" ",propertyIdList)
            hashMap["url"] = resolve.url
            hashMap[".src"] = "rest_app_android"
            this.pendingCount += 1
            createJsonObjectRequest(hashMap)
        }
    }

    fun requestUsedApi(idList: List<String>) {
        this.apiType = ApiType.USED_API
        val resolve = ApiUrls.BUY_BUILD_API_URL.resolve()
        val hashMap = HashMap<String, String>()
        hashMap["appid"] = resolve.appId
        hashMap["start"] = "1"
        hashMap["results"] = "10"
        // The ids are joined with spaces into a single "id" value.
        hashMap["id"] = TextUtils.join(" ",idList)
        hashMap["ag_flg"] = "1"
        hashMap["ag_flg_ignore"] = "1"
        hashMap["url"] = resolve.url
        hashMap[".src"] = "rest_app_android"
        this.pendingCount += 1
        createJsonObjectRequest(hashMap)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        // Only a log entry is written; pendingCount is not decremented, so after a failed request
        // the count cannot reach 0 from the remaining responses.
        AnalyticsLogger.traceMethodMessage("OverCheck", "onErrorrrrrrrrrrrrrrrrrr")
    }
}
