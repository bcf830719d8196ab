/*
 * Fetches prefecture counts for the current article kind and turns the parsed reply into a flat
 * list for a PrefectureListCallback: each region header row is followed by its prefecture rows.
 * loadForArticleKind records the ApiType in apiKind before sending. parseResponse later reads that
 * same field to pick RentalParser, MansionParser or PropertyJsonParser, so the request and the
 * parser depend on the same apiKind.
 */
package app.search3

import android.content.Context
import app.endpoints.ApiType
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import app.alert.json.MansionParser
import app.alert.json.PropertyJsonParser
import app.alert.json.RentalParser
import app.listing.PrefectureListCallback
import app.listing2.RequestState
import org.json.JSONObject
import app.estate.ui.ListItemInfo
import app.util2.ApiParamBuilder

class PrefecturesApiService(
    private val mContext: Context,
    private val prefectureApiListener: PrefectureListCallback
) : ApiRequest(mContext) {

    /**
     * Stays COMMON_API until loadForArticleKind runs. A loadForCurrentKind call before that
     * therefore uses the common API and is parsed on the PropertyJsonParser path.
     */
    private var apiKind: ApiType = ApiType.COMMON_API

    override fun getApiName(): String {
        return PrefecturesApiService::class.java.simpleName
    }

    override fun parseResponse(jsonResponse: JSONObject?) {
        val items: ArrayList<ListItemInfo> = ArrayList<ListItemInfo>()
        if (jsonResponse == null) {
            // A null reply still calls onLoaded, with an empty list.
            prefectureApiListener.onLoaded(items)
            return
        }

        val result: RequestState
        when (apiKind) {
            ApiType.RENTAL_API -> result = RentalParser.parseSearchResult(jsonResponse)
            ApiType.NEW_API -> result = MansionParser.parseSearchResult(jsonResponse)
            else -> result = PropertyJsonParser.parseSearchResult(jsonResponse)
        }
        addRegionItems(items, result)

        prefectureApiListener.onLoaded(items)
    }

    private fun addRegionItems(items: ArrayList<ListItemInfo>, requestState: RequestState) {
        for (node in requestState.items) {
            // 地域ブロック（ヘッダー行）を追加
            val info = ListItemInfo()
            // count marks the row kind: 0 for a region header and 1 for a prefecture row. For
            // example, a region with two prefectures adds three items.
            info.count = 0
            info.title = node.subtitle
            info.url = node.title
            items.add(info)

            // 都道府県子行を追加
            for (child in node.children) {
                val childInfo = ListItemInfo()
                childInfo.count = 1
                // The child's fields map crosswise: its count goes to title, first to subtitle and
                // second to url.
                childInfo.title = child.count
                childInfo.subtitle = child.first
                childInfo.url = child.second
                items.add(childInfo)
            }
        }
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
    }

    fun buildParams(apiKind: ApiType): Map<String, String> {
        val params: MutableMap<String, String> = HashMap<String, String>()
        ApiParamBuilder.putCountApiParams(params, apiKind, "pf")
        ApiParamBuilder.addGroupId(params, context)
        ApiParamBuilder.addKeywordSearchParams(params, context)
        // Removed after the keyword helper runs, so neither key is sent even if it was written
        // there.
        params.remove("p")
        params.remove("query")
        return params
    }

    fun loadForArticleKind() {
        val intentManager = mContext.applicationContext as IntentManager
        apiKind = ApiType.fromKind(intentManager.articleKind?.code)
        val params = this.buildParams(apiKind)
        createJsonObjectRequest(params)
    }

    fun loadForCurrentKind() {
        val params = HashMap<String, String>()
        // Sends only the count parameters, with no group id or keyword parameters.
        ApiParamBuilder.putCountApiParams(params, apiKind, "pf")
        createJsonObjectRequest(params)
    }
}
