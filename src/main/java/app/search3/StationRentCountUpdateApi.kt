/*
 * Refreshes per-station rental counts in a caller-owned list of TreeItem rows for one line,
 * changing the items in place. setSearchConditions stores criteria that buildQueryParams reads, so
 * it should run before sendRequest; otherwise null criteria and an empty keyword are sent. A
 * response writes each matched item's count into subtitle and its name plus the formatted count
 * into text. An error resets counts to "0". Both paths end with listener.onNoResults.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.RentalParser
import app.endpoints.ApiType
import app.estate.ui.TreeItem
import app.util2.ApiParamBuilder
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import org.json.JSONObject

class StationRentCountUpdateApi
/**
 * station rent count update api
 * @param mContext mContext
 * @param listener listener
 * @param lineCode lineCode
 * @param itemList itemList
 * @param roomLayoutCode roomLayoutCode
 */(mContext: Context,
        private val listener: StationStatsApiService.StationStatsListener,
        private val lineCode: String,
        private val itemList: List<TreeItem>,
        private val roomLayoutCode: String) : ApiRequest(mContext) {
    private val mContext: Context
    private var stations: List<String>? = null
    private var otherCriteria: OtherCriteria? = null
    private var cities: List<Cities>? = null
    private var keyword = ""

    init {
        this.mContext = mContext
    }

    override fun getApiName(): String {
        return StationRentCountUpdateApi::class.java.simpleName
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        for (i in 0 until itemList.size) {
            val examCount = StringUtils.Formatter.parseLeadingNumber(itemList[i].summary)
            // When summary's leading number is 0 and the item has children, subtitle becomes "0"
            // and text is cut at the first " (", so "Name (12)" becomes "Name". Repeating this per
            // child leaves that result unchanged.
            if (examCount == 0 && !ConditionJsonParser.instance.isNullOrEmptyList(itemList[i].children)) {
                // the parent item is reset once per child
                itemList[i].children!!.forEach { _ ->
                    itemList[i].subtitle = "0"
                    val titles = itemList[i].text?.split(" (")
                    if (!ConditionJsonParser.instance.isNullOrEmptyList(titles)) {
                        itemList[i].text = titles?.getOrNull(0)
                    }
                }
            } else if (!TextUtils.isEmpty(itemList[i].summary)) {
                itemList[i].subtitle = "0"
                val titles = itemList[i].text?.split(" (")
                if (!ConditionJsonParser.instance.isNullOrEmptyList(titles)) {
                    itemList[i].text = titles?.getOrNull(0)
                }
                break
            }
        }
        listener.onNoResults()
    }

    override fun parseResponse(response: JSONObject?) {
        // A null response is replaced by an empty JSONObject before parsing.
        val result = RentalParser.parseSearchResult(response ?: JSONObject())
        // For each nested entry, first is compared with summary and second with description. On a
        // match, eighth is stored as the count and second is used as the display name.
        for (ft in result.events) {
            for (pref in ft.subItems) {
                for (stationCount in pref.entries) {
                    for (i in 0 until itemList.size) {
                        val summary = itemList[i].summary
                        // An item with a blank summary and children is matched through its
                        // children. A matching child updates the parent item, and continue skips
                        // the direct comparison. Blank items without children fall through to it.
                        if (summary == null || summary.isBlank()) {
                            if (!itemList[i].children.isNullOrEmpty()) {
                                for (childInfo in itemList[i].children!!) {
                                    if (childInfo.summary == stationCount.first && childInfo.description == stationCount.second) {
                                        itemList[i].subtitle = stationCount.eighth
                                        itemList[i].text = stationCount.second +
                                                StringUtils.Formatter.formatCount(stationCount.eighth)
                                        break
                                    }
                                }
                                continue
                            }
                        }
                        // A direct match ends the item scan for this entry, so each entry directly
                        // updates at most one item.
                        if (itemList[i].summary == stationCount.first && itemList[i].description == stationCount.second) {
                            itemList[i].subtitle = stationCount.eighth
                            itemList[i].text = stationCount.second +
                                    StringUtils.Formatter.formatCount(stationCount.eighth)
                            break
                        }
                    }
                }
            }
        }
        listener.onNoResults()
    }

    fun buildQueryParams(): Map<String, String> {
        val apiType = ApiType.RENTAL_API
        val map = HashMap<String, String>()
        ApiParamBuilder.addKeywordSearchParams(map, context, otherCriteria, stations, keyword)
        // The rl_dtl value from addKeywordSearchParams is dropped and restored only from a
        // non-empty roomLayoutCode.
        map.remove("rl_dtl")
        ApiParamBuilder.putCountApiParams(map, apiType, "st")
        cities?.also { cityList -> ApiParamBuilder.joinCityCodes(cityList)?.also { map["geo"] = it } }
        map["ln"] = lineCode
        // ln and sort are written after the builders, so they override any values the builders
        // stored under those keys.
        map["sort"] = "+ln +stc"

        if (!TextUtils.isEmpty(roomLayoutCode)) {
            map["rl_dtl"] = roomLayoutCode
        }
        return map
    }

    fun setSearchConditions(codes: List<String>?, otherCriteria: OtherCriteria?, cities: List<Cities>?, tmpKeyword: String) {
        this.stations = codes
        this.otherCriteria = otherCriteria
        this.cities = cities
        this.keyword = tmpKeyword
    }

    fun sendRequest() {
        createJsonObjectRequest(buildQueryParams())
    }
}
