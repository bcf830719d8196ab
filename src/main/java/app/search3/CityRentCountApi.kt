/*
 * Fetches property counts for a list of TreeItem rows and writes them back into those rows. A
 * caller stores the search condition with setSearchCondition, then calls requestCount, which
 * builds the query map in buildParams and passes it to createJsonObjectRequest. The parseResponse
 * and handleError overrides both change the shared simpleCustomListItemList in place and then call
 * listener.onStatsLoaded, so the listener must read the same list it gave the constructor.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.RentalParser
import app.endpoints.ApiType
import app.estate.ui.TreeItem
import app.listing2.RequestState
import app.util2.ApiParamBuilder
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class CityRentCountApi (private val mContext: Context,
                        private val listener: RentalStatsService.Listener,
                        private val simpleCustomListItemList: List<TreeItem>,
                        private val roomLayoutCode: String) : ApiRequest(mContext) {

    /**
     * These condition fields stay null, or an empty keyword, until setSearchCondition runs, and
     * buildParams reads whatever they hold at that moment.
     */
    private var cityCodes : List<String>? = null
    private var criteria  : OtherCriteria? = null
    private var lineStations : List<LineStations>? = null
    private var keyword   : String = ""

    /**
     * Walks every node five levels deep in the parsed result and scans the whole item list for
     * each node. Selected items are rewritten on each node visit, so a value whose ranges hold no
     * nodes never updates any item.
     */
    private fun applyResponseStations(stats: RequestState) {
        stats.items.forEach { field ->
            field.children.forEach { widget ->
                widget.items.forEach { value ->
                    value.entries.forEach { range ->
                        range.entries.forEach { node ->
                            for (item in simpleCustomListItemList) {
                                if (item.selected) {
                                    // An empty value.name gives every selected item the widget's
                                    // count; otherwise only a selected item whose code matches
                                    // value.name takes the value's version and description.
                                    if (TextUtils.isEmpty(value.name)) {
                                        item.subtitle = widget.first
                                        item.hint = widget.second + StringUtils.Formatter.formatNumber(widget.first)
                                        item.text = widget.second + StringUtils.Formatter.formatNumber(widget.first)
                                    } else if (StringUtils.Formatter.isSameCode(item.code, value.name) && !TextUtils.isEmpty(value.name)) {
                                        item.subtitle = value.version
                                        item.hint = value.description + StringUtils.Formatter.formatNumber(value.version)
                                        item.text = value.description + StringUtils.Formatter.formatNumber(value.version)
                                    }
                                }

                                // Matching by summary applies to selected and unselected items
                                // alike, and the break stops at the first match, so for this node
                                // every later item, selected ones included, is skipped.
                                if (StringUtils.Formatter.isSameCode(item.summary, node.title)) {
                                    item.subtitle = node.count
                                    item.text = node.url + StringUtils.Formatter.formatNumber(node.count)
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getApiName(): String {
        return CityRentCountApi::class.java.simpleName
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        // A null result returns before any item is reset or the listener is called.
        if (result == null) { return }
        var parts: List<String>?
        for (item in simpleCustomListItemList) {
            if (!TextUtils.isEmpty(item.code)) {
                item.subtitle = "0"
                parts = item.text?.split("(")
                if (!ConditionJsonParser.isNullOrEmptyList(parts)) {
                    item.hint = parts?.getOrNull(0)
                    item.text = parts?.getOrNull(0)
                }
            }
            // Items with a summary keep their hint and only have text cut. The break ends the loop
            // at the first such item, so later rows keep their old counts.
            if (!TextUtils.isEmpty(item.summary)) {
                item.subtitle = "0"
                parts = item.text?.split("(")
                if (!ConditionJsonParser.isNullOrEmptyList(parts)) {
                    item.text = parts?.getOrNull(0)
                }
                break
            }
        }
        listener.onStatsLoaded()
    }

    @Throws(JSONException::class)
    override fun parseResponse(json: JSONObject?) {
        // A null body returns without notifying the listener.
        if (json == null) { return }
        applyResponseStations(RentalParser.parseSearchResult(json))
        listener.onStatsLoaded()
    }

    fun buildParams(): Map<String, String> {
        val type = ApiType.RENTAL_API
        val params = HashMap<String, String>()
        ApiParamBuilder.addKeywordSearchParams(params, context, criteria, cityCodes, keyword)

        // rl_dtl は一旦リクエストから削除する
        params.remove("rl_dtl")

        ApiParamBuilder.putCountApiParams(params, type, "geo")

        // The cast requires the application object to implement IntentManager. The prefecture
        // code, when present, overwrites any pf entry already in the map.
        val app = mContext.applicationContext as IntentManager
        app.prefecture?.code?.let {
            params["pf"] = it
        }

        // Line-station parameters are added last among the builders and are left out when no
        // stations were set.
        lineStations?.let {
            ApiParamBuilder.putLineStations(it, params, type)
        }

        // Together with the earlier removal, this makes roomLayoutCode the only source of rl_dtl:
        // an empty code sends none, even if the keyword builder added one.
        if (!TextUtils.isEmpty(roomLayoutCode)) {
            params.put("rl_dtl", roomLayoutCode)
        }

        return params
    }

    fun setSearchCondition(cityCodes: List<String>?, criteria: OtherCriteria?, lineStations: List<LineStations>?, tmpKeyword: String) {
        this.cityCodes = cityCodes
        this.criteria = criteria
        this.lineStations = lineStations
        this.keyword = tmpKeyword
    }

    /**
     * Builds parameters from the current condition fields, so setSearchCondition should run first.
     */
    fun requestCount() {
        createJsonObjectRequest(buildParams())
    }
}
