/*
 * Sends property count requests and, for geographic searches, turns the reply into check items for
 * a listener. Callers first store keywords, criteria, cities and line stations with
 * setSearchConditions, then call searchByType. searchByType records the search source, builds
 * parameters from the stored state and starts the request through ApiRequest. The base class then
 * calls parseResponse or handleError. parseResponse reads the source and cities stored earlier, so
 * these must not change while a request is in flight. Only the GEO source delivers a result to the
 * listener.
 */
package app.api

import android.content.Context
import android.text.TextUtils
import app.alert.json.MansionParser
import app.endpoints.ApiType
import app.estate.ui.TreeItem
import app.listing.DataCallback
import app.search3.SearchDispatcher.SearchSource
import app.util2.ApiParamBuilder
import app.util2.EstateMapper
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.json.JSONObject

class NewManCountApiService(
    private val mContext: Context,
    private val listener: DataCallback<List<TreeItem>, List<List<TreeItem>>>,
) : ApiRequest(mContext) {
    private var prefecture: Prefecture? = null
    private var keywords: List<String>? = null
    private var criteria: OtherCriteria? = null
    private var cities: List<Cities>? = null
    private var lineStations: List<LineStations>? = null
    /**
     * Set by searchByType and read again in parseResponse to decide how the reply is handled. It
     * defaults to BK.
     */
    private var searchType: SearchSource = SearchSource.BK
    private var keyword: String = ""

    override fun getApiName(): String {
        return NewManCountApiService::class.java.simpleName
    }

    override fun parseResponse(jsonObject: JSONObject?) {
        // A null reply is dropped without calling the listener.
        jsonObject ?: return
        when (searchType) {
            SearchSource.GEO -> {
                val requestState = MansionParser.parseSearchResult(jsonObject)
                // Despite the name, this list collects the codes of the stored cities and skips
                // any city whose code is empty. For cities with codes "A" and "", only "A" is
                // passed on.
                val prefectureCodes: MutableList<String> = ArrayList()
                if (cities != null && cities!!.isNotEmpty()) {
                    for (cities in cities!!) {
                        if (!TextUtils.isEmpty(cities.code)) prefectureCodes.add(cities.code!!)
                    }
                }
                val checkItems = EstateMapper.toCheckItems(requestState, prefectureCodes)
                listener.onSuccess(checkItems)
            }

            else -> {}
        }
    }

    fun searchByType(findType: SearchSource, prefecture: Prefecture?) {
        searchType = findType
        this.prefecture = prefecture
        val params: MutableMap<String, String> = HashMap()
        ApiParamBuilder.addKeywordSearchParams(
            params,
            context,
            criteria,
            keywords,
            keyword
        )
        // bk is used for BK and for any source not matched below.
        var path = "bk"
        when (findType) {
            SearchSource.ST,
            SearchSource.LN -> path = "st"

            SearchSource.GEO -> {
                val lineStations = this.lineStations
                // GEO adds line stations when they are present, plus the prefecture code, on top
                // of the keyword parameters.
                if (lineStations != null) ApiParamBuilder.putLineStations(lineStations, params, ApiType.NEW_API)
                ApiParamBuilder.putPrefectureCode(prefecture, params)
                path = "geo"
            }

            SearchSource.CUSTOM -> path = "custom"
            else -> {}
        }
        // Count API parameters are added last, using the path chosen above.
        ApiParamBuilder.putCountApiParams(params, ApiType.NEW_API, path)
        createJsonObjectRequest(params)
    }

    fun setSearchConditions(
        keywords: List<String>?,
        criteria: OtherCriteria?,
        prefecture: List<Cities>?,
        lineStations: List<LineStations>?,
        tmpKeyword: String
    ) {
        this.keywords = keywords
        this.criteria = criteria
        // The parameter named prefecture is the cities list. It is stored as cities, which
        // parseResponse reads later.
        this.cities = prefecture
        this.lineStations = lineStations
        this.keyword = tmpKeyword
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        // Errors go straight to the listener, and no stored state is changed.
        listener.onError(result)
    }
}
