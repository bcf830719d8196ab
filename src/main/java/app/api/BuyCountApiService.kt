/*
 * Builds the query parameters for a property count request, sends them through the inherited
 * createJsonObjectRequest, and for GEO searches turns the JSON reply into tree items for the
 * listener. Filter inputs are stored by setSearchCriteria, and fetchCount reads them when it
 * builds the request, so setSearchCriteria must run first. The search source and the cities are
 * kept as fields so that parseResponse can read them when the reply arrives. Errors go straight to
 * listener.onError.
 */
package app.api

import android.content.Context
import android.text.TextUtils
import app.alert.json.PropertyJsonParser
import app.endpoints.ApiType
import app.endpoints.ApiUrls
import app.estate.ui.TreeItem
import app.listing.DataCallback
import app.search3.SearchDispatcher
import app.util2.ApiParamBuilder
import app.util2.EstateMapper
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.json.JSONObject

class BuyCountApiService(mContext: Context, private val listener: DataCallback<List<TreeItem>, List<List<TreeItem>>>) :
    ApiRequest(mContext) {

    private val context2: Context
    private var criteria: OtherCriteria? = null
    /**
     * Holds the source from the last fetch call. It is BK until a fetch call sets it, and
     * parseResponse branches on it.
     */
    private var searchType: SearchDispatcher.SearchSource = SearchDispatcher.SearchSource.BK
    private var keywords: List<String>? = null
    /**
     * Read only in parseResponse. The codes of these cities become the ids passed to
     * EstateMapper.toCheckItems.
     */
    private var cities: List<Cities>? = null
    /**
     * Used only by fetchCount, and only for GEO searches.
     */
    private var lineStations: List<LineStations>? = null
    private var prefecture: Prefecture? = null
    private var keyword: String = ""

    init {
        this.context2 = mContext
    }

    /**
     * 件数取得用APIのURI設定
     *
     * @param findType 検索対象
     * @param prefecture 都道府県
     */
    fun fetchCount(
        findType: SearchDispatcher.SearchSource
        , prefecture: Prefecture?
        , useGroup: Boolean
        , groupId: String?
    ) {
        // Stored before the request is sent so that parseResponse knows how to read the reply.
        this.searchType = findType
        this.prefecture = prefecture

        val params = HashMap<String, String>()

        // groupIDによるフィルタリング
        ApiParamBuilder.addGroupId(
            params
            , context
            , useGroup
            , groupId
        )

        // 絞り込み条件
        ApiParamBuilder.addKeywordSearchParams(
            params
            , context
            , criteria
            , keywords
            , keyword
            , useGroup
            , groupId
        )

        // For example, LN or ST both give "st", and BK gives "bk".
        val type = getTypeParam(findType)
        // GEO searches add geo_limit "0", the line stations when set, and the prefecture code.
        if (findType === SearchDispatcher.SearchSource.GEO) {
            params["geo_limit"] = "0"
            lineStations?.let {
                ApiParamBuilder.putLineStations(it, params, ApiType.USED_API)
            }
            ApiParamBuilder.putPrefectureCode(prefecture, params)
        }

        val endpoint = ApiUrls.BUY_COUNT_BUILD_API_URL.getEndpoint()

        // These keys are written after the filter builders have run, so they replace any entries
        // with the same names that those builders added.
        params["url"] = endpoint.url
        params["appid"] = endpoint.appId
        params["type"] = type
        params["ag_flg"] = "1"
        params[".src"] = "rest_app_android"

        createJsonObjectRequest(params)
    }


    /**
     * Works like fetchCount but sends no group, keyword, criteria, line station or ag_flg
     * parameters, so values stored by setSearchCriteria do not reach this request.
     */
    fun fetchCountSimple(findType: SearchDispatcher.SearchSource
                   , prefecture: Prefecture?
    ) {
        this.searchType = findType
        this.prefecture = prefecture

        val params = HashMap<String, String>()

        val type = getTypeParam(findType)
        if (findType === SearchDispatcher.SearchSource.GEO) {
            params["geo_limit"] = "0"
            ApiParamBuilder.putPrefectureCode(prefecture, params)
        }

        val endpoint = ApiUrls.BUY_COUNT_BUILD_API_URL.getEndpoint()

        params["url"] = endpoint.url
        params["appid"] = endpoint.appId
        params["type"] = type
        params[".src"] = "rest_app_android"

        createJsonObjectRequest(params)
    }

    /**
     * Only stores the values. They take effect on the next fetchCount call, and the cities also
     * shape the parsing of the next GEO reply.
     */
    fun setSearchCriteria(keywords: List<String>?, criteria: OtherCriteria?, cities: List<Cities>?, lineStations: List<LineStations>?, tmpKeyword: String) {
        this.keywords = keywords
        this.criteria = criteria
        this.cities = cities
        this.lineStations = lineStations
        this.keyword = tmpKeyword
    }

    private fun getTypeParam(findType: SearchDispatcher.SearchSource): String {
        // BK, and any source the when below does not match, keep "bk".
        var type = "bk"
        when (findType) {
            SearchDispatcher.SearchSource.LN, SearchDispatcher.SearchSource.ST -> type = "st"
            SearchDispatcher.SearchSource.GEO -> type = "geo"
            SearchDispatcher.SearchSource.CUSTOM -> type = "custom"
            else -> {
            }
        }

        return type
    }

    override fun getApiName(): String {
        return BuyCountApiService::class.java.simpleName
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result)
    }

    /**
     * 件数取得APIのレスポンス
     *
     * @param response レスポンス
     */
    override fun parseResponse(response: JSONObject?) {
        // A null reply returns without calling the listener, so neither onSuccess nor onError
        // fires.
        if (response == null) {
            return
        }

        when (searchType) {
            SearchDispatcher.SearchSource.GEO -> {
                val rs = PropertyJsonParser.parseSearchResult(response)

                val ids = ArrayList<String>()
                // City codes that are null or empty are skipped. If cities is null or empty, ids
                // stays empty.
                if (cities != null && cities!!.isNotEmpty()) {
                    for (city in cities!!.filter { !TextUtils.isEmpty(it.code) }) {
                        val code = city.code
                        ids.add(code!!)
                    }
                }

                val list = EstateMapper.toCheckItems(rs, ids)

                listener.onSuccess(list)
                return
            }

            SearchDispatcher.SearchSource.BK -> {
            }
            SearchDispatcher.SearchSource.LN -> {
            }
            SearchDispatcher.SearchSource.ST -> {
            }
            SearchDispatcher.SearchSource.CUSTOM -> {
            }
            else -> {
            }
        }
    }
}
