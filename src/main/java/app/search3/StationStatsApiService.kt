/*
 * Fetches rental statistics per station on one line and writes the returned values into the
 * caller's TreeItem list in place. Callers set the search conditions with setCriteria, then call
 * request, which builds parameters through buildParams. Building them also decides complete, which
 * parseResponse reads afterwards. After matching entries to items, parseResponse either passes the
 * same items and conditions to a StationRentCountUpdateApi request or calls the listener's
 * onNoResults; request failures go to onError.
 */
package app.search3

import android.text.TextUtils
import app.alert.json.RentalParser
import app.estate.ui.TreeItem
import app.endpoints.ApiType
import app.util2.ApiParamBuilder
import app.util2.StringUtils
import java.math.BigDecimal
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import org.json.JSONObject
import android.content.Context

class StationStatsApiService(
    private val mContext: Context,
    private val listener: StationStatsListener,
    private val lineCode: String,
    private val itemList: List<TreeItem>,
    private val roomLayoutCode: String
) : ApiRequest(mContext) {
    /**
     * Only buildParams changes this, and only to false.
     */
    private var complete = true
    private var geoCodes: List<String>? = null
    private var criteria: OtherCriteria? = null
    private var cities: List<Cities>? = null
    private var lineStations: List<LineStations>? = null
    private var keyword: String = ""

    interface StationStatsListener {
        fun onError()
        fun onNoResults()
    }

    override fun getApiName(): String {
        return StationStatsApiService::class.java.simpleName
    }

    override fun parseResponse(response: JSONObject?) {
        // A null response is parsed as an empty JSONObject, so parsing and the follow-up step
        // still run.
        val searchResult = RentalParser.parseSearchResult(response ?: JSONObject())
        for (section in searchResult.events) {
            for (subItem in section.subItems) {
                for(entry in subItem.entries) {
                    // Every entry is compared against each item on summary equal to entry.first
                    // and description equal to entry.second. Parent items (blank summary,
                    // non-empty children) are matched through their children; all others are
                    // matched directly.
                    for (item in itemList) {
                        if (item.summary.isNullOrBlank() && !item.children.isNullOrEmpty()) { //parent item
                            //update children and parent title

                            for (child in item.children!!) {
                                if (child.summary == entry.first && child.description == entry.second) {
                                    // extra holds the formatted value. count holds the same value
                                    // truncated to an Int, so "12.7" gives 12, and it stays null
                                    // when the value is not numeric or the conversion fails.
                                    child.extra = StringUtils.formatValue(entry.tenth)
                                    var count:Int? = null;
                                    if(StringUtils.isNumeric(entry.tenth)){
                                        try {
                                            count =
                                                BigDecimal(entry.tenth.toDouble()).toInt();
                                        } catch (ignored: Exception) {
                                        }
                                    }
                                    child.count= count
                                    // The parent's subtitle and text are set from the entry only
                                    // when no rent range was sent.
                                    if (complete) {
                                        item.subtitle = entry.eighth
                                        item.text = entry.second + StringUtils.formatLabel(entry.eighth)
                                    }
                                    // Leaves only the children loop, so later items may still
                                    // match the same entry.
                                    break
                                }
                            }
                        } else {
                            if (item.summary == entry.first && item.description == entry.second) {
                                item.extra = StringUtils.formatValue(entry.tenth)
                                var count:Int? = null;
                                if(StringUtils.isNumeric(entry.tenth)){
                                    try {
                                        count =
                                                BigDecimal(entry.tenth.toDouble()).toInt();
                                    } catch (ignored: Exception) {
                                    }
                                }
                                item.count = count
                                if (complete) {
                                    item.subtitle = entry.eighth
                                    item.text = entry.second + StringUtils.formatLabel(entry.eighth)
                                }
                                // Leaves the item loop, so a directly matched entry updates at
                                // most one item.
                                break
                            }
                        }
                    }
                }
            }
        }

        // a rent range was given: let a follow-up request finish the items
        if (!complete) {
            // The follow-up gets the same listener, line, items and room layout, plus every
            // condition except lineStations.
            val countUpdateApi = StationRentCountUpdateApi(
                mContext,
                listener,  lineCode,  itemList,  roomLayoutCode
            )
            countUpdateApi.setSearchConditions(geoCodes, criteria, cities, keyword)
            countUpdateApi.sendRequest()
        } else {
            listener.onNoResults()
        }
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError()
    }

    fun buildParams(): Map<String, String> {
        val apiType = ApiType.RENTAL_STATS_API
        val params = HashMap<String, String>()
        ApiParamBuilder.addKeywordSearchParams(params, context, criteria, geoCodes, keyword)
        //remove min/max rent
        if (params.containsKey("rent_from") || params.containsKey("rent_to")) {
            complete = false
        }
        params.remove("rent_from")
        params.remove("rent_to")
        params.remove("rl_dtl")
        ApiParamBuilder.putCountApiParams(params, apiType, "st")
        params["ln"] = lineCode
        params["sort"] = "+ln +stc"
        // rl_dtl is sent only when roomLayoutCode is non-empty, so it never comes from the
        // conditions.
        if (!TextUtils.isEmpty(roomLayoutCode)) {
            params["rl_dtl"] = roomLayoutCode
        }
        return params
    }

    /**
     * Stores the conditions read by buildParams; call this before request so they take effect.
     */
    fun setCriteria(
        geoCodes: List<String>?,
        criteria: OtherCriteria?,
        cities: List<Cities>?,
        lineStations: List<LineStations>?,
        tmpKeyword: String
    ) {
        this.geoCodes = geoCodes
        this.criteria = criteria
        this.cities = cities
        this.lineStations = lineStations
        keyword = tmpKeyword
    }

    fun request() {
        createJsonObjectRequest(buildParams())
    }
}
