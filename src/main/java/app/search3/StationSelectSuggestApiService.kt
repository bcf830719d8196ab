/*
 * Fetches station-name suggestions for a typed word from the suggest endpoint and turns each hit
 * into an EstateReportDraft. searchStations picks the match mode and buildSuggestParams assembles
 * the query. The base class delivers the JSON to parseResponse, which parses it and passes the
 * list to dispatchResults. Request errors produce no callback at all.
 */
package app.search3

import android.content.Context
import app.search4.AppConfig
import app.endpoints.ApiEndpoint
import app.endpoints.ApiUrls
import app.estate.ui.EstateReportDraft
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

class StationSelectSuggestApiService(context: Context) : BaseApiServices(context) {

    override fun handleError(result: OkHttpCommonManager.Result?) {}

    @Throws(JSONException::class)
    override fun parseResponse(json: JSONObject?) {
        val result = parseSuggestResults(json)
        dispatchResults(result)
    }

    override fun getApiName(): String = StationSelectSuggestApiService::class.java.simpleName

    private fun buildSuggestParams(searchWord: String, sMatch: String, sGeo: String?): Map<String, String> {
        var word = searchWord
        // リクエストパラメータ
        val params = HashMap<String, String>()

        val endpoint: ApiEndpoint = ApiUrls.NEW_SUGGEST_API_URL.resolve()

        // リクエストパラメータ
        params["url"] = endpoint.url
        params["appid"] = endpoint.appId
        params["layout"] = "json"
        params["type"] = "st"
        params[".src"] = "rest_app_android"
        // The word is cut to AppConfig.maxItems characters; with a limit of 10, a
        // 15-character word sends only its first 10.
        if (word.length > AppConfig.maxItems) {
            word = word.substring(0, AppConfig.maxItems)
        }
        params["p"] = word
        params["match"] = sMatch

        // 拡張検索条件追加
        params["n"] = "20"
        // pf starts from label. Only when label is empty and a geo code is given does it fall back
        // to the geo code's first two characters, and an empty pf is left out of the query.
        var pf: String = label
        // 拡張検索条件追加
        if (sGeo != null) {
            params["geo"] = sGeo
            if (pf.length == 0) pf = sGeo.substring(0, 2)
        }
        if (pf.length > 0) params["pf"] = pf

        return params
    }

    @Throws(JSONException::class)
    private fun parseSuggestResults(json: JSONObject?): List<EstateReportDraft> {
        val suggestResults: MutableList<EstateReportDraft> = ArrayList()
        // A null body or a HitCount of "0" yields an empty list. Otherwise a missing key in any
        // hit throws JSONException out of parseResponse.
        if (json == null) return suggestResults
        val hitCount = json.getString("HitCount")
        // 件数がゼロなら終了
        if (StringUtils.isEqual(hitCount, "0")) return suggestResults
        val searchResult = json.getJSONArray("SearchResult")
        val count = searchResult.length()
        for (index in 0 until count) {
            val item = searchResult.getJSONObject(index)
            val draft = EstateReportDraft()
            draft.pageIndex = 1
            draft.label = item.getString("Keyword")
            draft.title = item.getString("Code")
            draft.summary = item.getString("Remark")
            draft.description = item.getString("Remark2")
            suggestResults.add(draft)
        }
        return suggestResults
    }

    fun searchStations(searchWord: String, dictionaryId: String? = null, searchMatch: String? = null) {
        // 引数があればそれを優先。region を渡す場合は match=0、渡さない場合は match=1
        val match = if (searchMatch != null && !searchMatch.isBlank()) searchMatch else if (dictionaryId != null) "0" else "1"
        val params = buildSuggestParams(searchWord, match, dictionaryId)
        createJsonObjectRequest(params)
    }
}
