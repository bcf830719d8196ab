/*
 * Requests counts from the rent count endpoint and, for GEO, turns the result into TreeItem lists
 * with the stored cities preselected. setSearchConditions stores ids, criteria, cities, line
 * stations and keyword, which makeCountRequest later reads, so call it first. makeCountRequest
 * records the search source in countType, and parseResponse uses that value to choose its
 * handling. In the shown branches only GEO responses reach listener.onSuccess; other sources
 * produce no success callback. Failures go to listener.onError.
 */
package app.api

import android.content.Context
import android.text.TextUtils
import app.alert.json.RentalParser
import app.endpoints.ApiType
import app.endpoints.ApiUrls
import app.listing.DataCallback
import app.search3.SearchDispatcher
import app.estate.ui.TreeItem
import app.util2.ApiParamBuilder
import app.util2.EstateMapper
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.json.JSONException
import org.json.JSONObject

class RentCountApiService(private val mContext: Context, private val listener: DataCallback<List<TreeItem>, List<List<TreeItem>>>) : ApiRequest(mContext) {
    private var prefecture: Prefecture? = null
    private var ids: List<String>? = null
    private var intentPref: OtherCriteria? = null
    private var cities: List<Cities>? = null
    private var lineStations: List<LineStations>? = null
    /**
     * Defaults to BK; written by makeCountRequest and read by parseResponse to choose how to
     * handle the response.
     */
    private var countType = SearchDispatcher.SearchSource.BK

    private var searchKeyword = ""

    override fun getApiName(): String {
        return RentCountApiService::class.java.simpleName
    }

    @Throws(JSONException::class)
    override fun parseResponse(json: JSONObject?) {
        // A null response returns without calling the listener.
        if (json == null) return
        // Only the GEO branch calls the listener; BK, LN, ST and CUSTOM responses are dropped
        // here.
        when (countType) {
            SearchDispatcher.SearchSource.GEO -> {
                val data = RentalParser.parseSearchResult(json)
                val selectedIds: MutableList<String> = mutableListOf()
                // Only cities with a non-empty code are preselected: codes ["A", "", null] yield
                // ["A"].
                if(cities != null && !cities!!.isEmpty()) {
                    val citiesWithCode = cities!!.filter { city: Cities -> !TextUtils.isEmpty(city.code) }
                    citiesWithCode.forEach{ city ->
                            selectedIds.add(city.code!!)
                        }
                }
                // The parsed data and the preselected codes together build the list sent to
                // onSuccess.
                val list = EstateMapper.toCheckItems(data, selectedIds)
                listener.onSuccess(list)
            }
            else -> {}
        }
    }

    fun makeCountRequest(findType: SearchDispatcher.SearchSource, prefecture: Prefecture?) {
        countType = findType
        this.prefecture = prefecture
        val params: MutableMap<String, String> = HashMap()
        // Uses the stored conditions, which stay null or empty until setSearchConditions has run.
        ApiParamBuilder.addKeywordSearchParams(params, context, intentPref, ids, searchKeyword)
        // This local string shadows the countType field; BK and any unlisted source send "bk".
        var countType = "bk"
        when (findType) {
            // LN and ST both send type "st".
            SearchDispatcher.SearchSource.LN, SearchDispatcher.SearchSource.ST -> {
                countType = "st"
            }

            SearchDispatcher.SearchSource.GEO -> {
                // GEO also sends geo_limit "0", line stations when they are stored, and the
                // prefecture code.
                params["geo_limit"] = "0"
                if (lineStations != null) {
                    ApiParamBuilder.putLineStations(lineStations!!, params, ApiType.RENTAL_API)
                }
                ApiParamBuilder.putPrefectureCode(prefecture, params)
                countType = "geo"
            }

            SearchDispatcher.SearchSource.CUSTOM -> {
                countType = "custom"
            }

            else -> {}
        }

        // url, appid, type and .src are written after the keyword parameters, so they overwrite
        // any matching keys.
        val rentCountApi = ApiUrls.RENT_COUNT_PROPERTY_API_URL.resolve()
        params["url"] = rentCountApi.url
        params["appid"] = rentCountApi.appId
        params["type"] = countType
        params[".src"] = "rest_app_android"

        createJsonObjectRequest(params)
    }

    /**
     * Stores the conditions only; nothing is sent until makeCountRequest.
     */
    fun setSearchConditions(ids: List<String>?, intentPref: OtherCriteria?, cities: List<Cities>?, lineStations: List<LineStations>?, tmpKeyword: String) {
        this.ids = ids
        this.intentPref = intentPref
        this.cities = cities
        this.lineStations = lineStations
        this.searchKeyword = tmpKeyword
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result)
    }
}
