/*
 * Requests rental statistics for the current search conditions and writes the figures into the
 * list items given to the constructor. setCriteria stores the conditions, requestStats sends the
 * query built by buildParams, and parseResponse applies the reply through setStats before
 * notifying the listener. If the search has a rent range, useStats becomes false: rent text
 * updates are skipped and a CityRentCountApi request with the same conditions is started instead
 * of onStatsLoaded. Errors that carry a report end in onListLoaded.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.RentalParser
import app.endpoints.ApiType
import app.estate.ui.TreeItem
import app.listing2.RequestState
import app.util2.ApiParamBuilder
import app.util2.StringUtils
import java.math.BigDecimal
import java.util.HashMap
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.json.JSONObject

class RentalStatsService(private val mContext: Context, private val simpleCustomListItemList: List<app.estate.ui.TreeItem>, private val roomLayoutCode: String,
        private val listener: Listener) : ApiRequest(mContext) {
    /**
     * Starts true and is only ever set false, in buildParams, so a reused instance stays in count
     * mode once a rent range was seen.
     */
    private var useStats = true
    private var selectedAreaCodes: List<String>? = null
    private var criteria: OtherCriteria? = null
    private var cities: List<Cities>? = null
    private var lineStations: List<LineStations>? = null
    private var keyword = ""
    /**
     * setCriteria should be called first; otherwise the query uses null areas and criteria and an
     * empty keyword.
     */
    fun requestStats() {
        createJsonObjectRequest(buildParams())
    }

    fun buildParams(): Map<String, String> {
        val apiType: ApiType = ApiType.RENTAL_STATS_API
        val params: MutableMap<String, String> = HashMap()
        ApiParamBuilder.addKeywordSearchParams(params, context, criteria, selectedAreaCodes, keyword)
        // The rent range only decides the mode; it and any rl_dtl from the keyword builder are
        // removed before the count parameters are added.
        if (params.containsKey("rent_from") || params.containsKey("rent_to")) {
            useStats = false
        }
        params.remove("rent_from")
        params.remove("rent_to")
        params.remove("rl_dtl")
        ApiParamBuilder.putCountApiParams(params, apiType, "geo")
        // The application context is cast directly, so the Application class must implement
        // IntentManager or this throws ClassCastException.
        val intentManager: IntentManager = mContext.applicationContext as IntentManager
        val prefecture: Prefecture? = intentManager.prefecture
        val pf: String? = prefecture?.code
        if (pf != null) {
            params["pf"] = pf
        }
        // rl_dtl comes only from the constructor's room layout code and is omitted when that code
        // is empty.
        if (!TextUtils.isEmpty(roomLayoutCode)) {
            params["rl_dtl"] = roomLayoutCode
        }
        return params
    }

    override fun parseResponse(obj: JSONObject?) {
        // A null body is dropped without calling either listener method.
        if (obj == null) {
            return
        }
        val listState: RequestState = RentalParser.parseSearchResult(obj)
        setStats(listState)
        if (!useStats) {
            // The cities from setCriteria are not passed on; the delegate gets areas, criteria,
            // line stations, keyword and the same listener.
            val service = CityRentCountApi(mContext, listener, simpleCustomListItemList, roomLayoutCode)
            service.setSearchCondition(selectedAreaCodes, criteria, lineStations, keyword)
            service.requestCount()
        } else {
            listener.onStatsLoaded()
        }
    }

    override fun getApiName(): String {
        return RentalStatsService::class.java.getSimpleName()
    }

    fun setCriteria(selectedAreaCodes2: List<String>?, criteria2: OtherCriteria?, cities2: List<Cities>?,
                    lineStations2: List<LineStations>?, tmpKeyword: String) {
        selectedAreaCodes = selectedAreaCodes2
        criteria = criteria2
        cities = cities2
        lineStations = lineStations2
        keyword = tmpKeyword
    }

    override fun handleError(report: OkHttpCommonManager.Result?) {
        // A null report is ignored; any other error calls onListLoaded, so callers still get a
        // callback without stats.
        if (report == null) {
            return
        }
        listener.onListLoaded()
    }

    // 統計結果を一致する項目に反映する
    private fun setStats(listState: RequestState) {
        for (i in listState.items) {
            for (j in i.children) {
                for (k in j.items) {
                    for (l in k.entries) {
                        for (m in l.entries) {
                            var matched = false
                            for (listItem in simpleCustomListItemList) {
                                // Selected items are rewritten once for every leaf entry in the
                                // reply, using level-k values or level-j values when k has no
                                // name, so the last leaf's pass decides what remains.
                                if (useStats && listItem.selected) {
                                    if (TextUtils.isEmpty(k.name)) {
                                        listItem.subtitle = j.first
                                        listItem.hint = j.second + StringUtils.formatSuffix(j.first)
                                        listItem.text = j.second + StringUtils.formatSuffix(j.first)
                                    } else if (StringUtils.isEqual(listItem.code, k.name)) {
                                        if (!TextUtils.isEmpty(k.name)) {
                                            listItem.subtitle = k.version
                                            listItem.hint = k.description + StringUtils.formatSuffix(k.version)
                                            listItem.text = k.description + StringUtils.formatSuffix(k.version)
                                        }
                                    }
                                }
                                // Only the first item whose summary equals m.title is updated. Items
                                // after it still get the selected-item update in this pass.
                                if (!matched && StringUtils.isEqual(listItem.summary, m.title)) {
                                    listItem.extra = StringUtils.formatNumber(m.badge)
                                    // Numeric badges are truncated toward zero, e.g. "12.7" gives
                                    // 12; non-numeric or unparsable badges leave count null.
                                    listItem.count = if (StringUtils.isNumeric(m.badge)) try {
                                        Integer.valueOf(BigDecimal(m.badge.toDouble()).toInt())
                                    } catch (e: Exception) {
                                        null
                                    } else {
                                        null
                                    }
                                    // In count mode only extra and count change here; subtitle and
                                    // text keep their earlier values.
                                    if (useStats) {
                                        listItem.subtitle = m.count
                                        listItem.text = m.url + StringUtils.formatSuffix(m.count)
                                    }
                                    matched = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    interface Listener {
        fun onStatsLoaded()
        fun onListLoaded()
    }

}
