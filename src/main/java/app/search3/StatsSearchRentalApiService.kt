/*
 * Fetches rental statistics for one station and room layout and passes the listener a single
 * string taken from the matching entry. The caller sets the search state with setCriteria and then
 * calls startRequest. buildQueryParams starts from the keyword search parameters, removes the rent
 * range and layout filters, adds the count parameters, and then applies the station and layout
 * passed to the constructor. An error reports an empty string.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.RentalParser
import app.endpoints.ApiType
import app.listing.StationCodeCallback
import app.util2.ApiParamBuilder
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import org.json.JSONException
import org.json.JSONObject

class StatsSearchRentalApiService(private val mContext:Context, private val listener: StationCodeCallback, private val stationCode: String?, private val roomLayoutCode: String) : ApiRequest(mContext) {

    override fun getApiName(): String {
        return StatsSearchRentalApiService::class.java.simpleName
    }

    @Throws(JSONException::class)
    override fun parseResponse(jSONObject: JSONObject?) {
        // The last entry matching the requested station code wins
        var str = ""
        // A null response is parsed as an empty JSONObject rather than returning early, so the
        // listener is always called; with no matching entry it gets the initial empty string.
        for (listingSection in RentalParser.parseSearchResult(jSONObject ?: JSONObject()).events) {
            for (attributeEntry in listingSection.subItems) {
                for (key in attributeEntry.entries) {
                    // Each entry's first value is compared with the requested station, and its
                    // tenth value is kept.
                    if (StringUtils.isEqual(stationCode,key.first))
                        str = key.tenth
                }
            }
        }
        this.listener.onResult(str)
    }

    fun buildQueryParams(): MutableMap<String, String> {
        var apiType = ApiType.RENTAL_STATS_API
        val hashMap = HashMap<String,String>()
        ApiParamBuilder.addKeywordSearchParams(hashMap, context, otherCriteria, selectedCodes, keyword)
        // The criteria's rent bounds and layout are removed so they do not narrow the request;
        // rl_dtl is added back only from roomLayoutCode.
        hashMap.remove("rent_from")
        hashMap.remove("rent_to")
        hashMap.remove("rl_dtl")
        ApiParamBuilder.putCountApiParams(hashMap, apiType, "st")
        // A null station code leaves "st" as putCountApiParams set it.
        if (stationCode != null) {
            hashMap["st"] = stationCode
        }
        if (!TextUtils.isEmpty(roomLayoutCode)) {
            // An empty roomLayoutCode sends no layout filter at all.
            hashMap["rl_dtl"] = roomLayoutCode
        }
        return hashMap
    }

    private var selectedCodes:List<String>? = null
    private var otherCriteria:OtherCriteria? = null
    private var cities:List<Cities>? = null
    private var lineStations:List<LineStations>? = null
    private var keyword:String = ""

    /**
     * Must be called before startRequest, or the search uses null criteria and an empty keyword.
     */
    fun setCriteria(
        selCodeLst: List<String>?,
        othrConditionAllDetails: OtherCriteria?,
        selCityLst: List<Cities>?,
        selStationLst: List<LineStations>?,
        tmpKeyword: String
    ) {
        selectedCodes = selCodeLst
        otherCriteria = othrConditionAllDetails
        cities = selCityLst
        lineStations = selStationLst
        keyword = tmpKeyword
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        // An error reports "", the same value as no match, so the listener cannot tell the two
        // apart.
        listener.onResult("")
    }

    fun startRequest() {
        createJsonObjectRequest(buildQueryParams())
    }
}
