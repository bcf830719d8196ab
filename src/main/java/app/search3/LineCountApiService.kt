/*
 * Requests per-line counts for a station selection screen and turns the response into a flat list
 * of title rows and line rows for a StationSelectAdapter. Callers first store the prefecture and
 * search criteria through the setters, then call requestLineCounts, which builds query parameters
 * and starts the request through ApiRequest. parseResponse chooses a parser from the current
 * article kind. buildLineCountItems then empties the adapter's lists and fills two index-aligned
 * output lists, which are handed to the LineCountListener. prefecture, conditions, otherCriteria,
 * cities and keyword are the state shared between the setters and the parameter builders.
 */
package app.search3

import android.content.Context
import app.alert.json.MansionParser
import app.alert.json.PropertyJsonParser
import app.alert.json.RentalParser
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.RowType
import app.estate.ui.TreeItem
import app.estate.ui.StationSelectAdapter
import app.listing2.RequestState
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.json.JSONObject

class LineCountApiService(mContext: Context, private val listener: LineCountListener,
                                         private val adapter: StationSelectAdapter) : ApiRequest(mContext) {
    /**
     * Kept apart from the base class context and used by the parameter builders and to reach the
     * IntentManager application object.
     */
    private val mContext: Context
    private var prefecture: Prefecture? = null
    private var conditions: List<String>? = null
    private var otherCriteria: OtherCriteria? = null
    private var cities: List<Cities>? = null
    private var keyword: String = ""

    init {
        this.mContext = mContext
    }

    override fun getApiName(): String {
        return LineCountApiService::class.java.simpleName
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
    }

    override fun parseResponse(response: JSONObject?) {
        // A null response is dropped silently, so the listener is not called at all.
        if (response == null) return
        val parsed: ArrayList<TreeItem> = ArrayList()
        val subItemsRef: ArrayList<MutableList<TreeItem>> = ArrayList()
        val lineData: RequestState
        // NEW_API responses go to MansionParser and RENTAL_API responses to RentalParser; every
        // other type returned by fromKind uses PropertyJsonParser.
        lineData = when (ApiType.fromKind(intentManager?.articleKind?.code)) {
            ApiType.NEW_API -> MansionParser.parseSearchResult(response)
            ApiType.RENTAL_API -> RentalParser.parseSearchResult(response)
            else -> PropertyJsonParser.parseSearchResult(response)
        }
        buildLineCountItems(parsed, subItemsRef, lineData)
        // The name passed along equals the value getApiName returns, letting a shared listener
        // tell which request answered.
        listener.onLineCountsReady(javaClass.simpleName, parsed, subItemsRef)
    }

    // Builds a title row per group and a selectable row per line, each with an empty child list
    private fun buildLineCountItems(outList: MutableList<TreeItem>, outGroups: MutableList<MutableList<TreeItem>>,
                                    data: RequestState
    ) {
        val unused: ArrayList<String> = ArrayList()
        // The adapter lists are cleared in place before being set to null, so any other holder of
        // the same list objects also sees them emptied rather than keeping stale rows.
        if (adapter.childList != null) {
            adapter.childList!!.clear()
        }
        adapter.childList = null
        (adapter.groupList as? MutableList<TreeItem>)?.clear()
        adapter.groupList = null
        // Each row added to outList gets a matching empty list in outGroups, keeping both the same
        // length; two events with three and one lines give six rows and six empty lists.
        for (listing in data.events) {
            val eventLabel: String? = listing.title
            val groupItem = TreeItem()
            groupItem.selected = true
            groupItem.label = eventLabel
            groupItem.summary = eventLabel
            groupItem.category = RowType.TITLE_L
            groupItem.key = listing.area
            groupItem.hint = listing.area
            // Title rows carry the string "0" as their count, while line rows take theirs from
            // subItem.count.
            groupItem.subtitle = "0"
            outList.add(groupItem)
            outGroups.add(ArrayList<TreeItem>())
            for (subItem in listing.subItems) {
                val code: String? = subItem.label
                val child = TreeItem()
                child.selected = true
                // Each line row links back to its title row and repeats the group title as its
                // label; the line label goes to code and summary, and the description is copied
                // into text, key and hint.
                child.parent = groupItem
                child.label = eventLabel
                child.code = code
                child.summary = code
                child.category = RowType.ITEM_1
                child.description = subItem.description
                child.text = subItem.description
                child.key = subItem.description
                child.hint = subItem.description
                child.subtitle = subItem.count
                child.isVisible = true
                child.isFlagged = true
                if (unused.contains(child.summary!!)) {
                    child.isExpanded = true
                    child.isEnabled = false
                } else {
                    child.isExpanded = false
                    child.isEnabled = true
                }
                outList.add(child)
                outGroups.add(ArrayList<TreeItem>())
            }
        }
    }

    /**
     * Parameters build in this order: count API type with the "ln" argument, group id, prefecture,
     * city codes when set, keyword and condition criteria, then the category flag.
     */
    fun buildUrlParameters(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        val searchType = ApiType.fromKind(intentManager?.articleKind?.code!!)
        ApiParamBuilder.putCountApiParams(params, searchType, "ln")
        ApiParamBuilder.addGroupId(params, mContext)
        ApiParamBuilder.putPrefectureCode(prefecture, params)
        if (cities != null) {
            ApiParamBuilder.putCityCodes(cities!!, params)
        }
        ApiParamBuilder.addKeywordSearchParams(params, mContext, otherCriteria, conditions, keyword)
        val articleKind = (mContext.applicationContext as IntentManager).articleKind
        val code = articleKind?.code
        val estateCategory = EstateCategory.fromKind(code)
        // The grouping means ag_flg becomes "1" exactly when the category is USED_APARTMENT, LAND,
        // USED_HOUSE or NEW_HOUSE; a null category matches none of them.
        if ((((estateCategory != null) && ((estateCategory === EstateCategory.USED_APARTMENT) || (estateCategory === EstateCategory.LAND)) || (estateCategory === EstateCategory.USED_HOUSE)) || (estateCategory === EstateCategory.NEW_HOUSE))) {
            params["ag_flg"] = "1"
        }
        return params
    }

    /**
     * When true, only the count type and prefecture are sent, so the group id, cities, keyword
     * criteria and ag_flg are all left out.
     */
    fun requestLineCounts(useGroupIds: Boolean = false) {
        if (useGroupIds) {
            val params = HashMap<String, String>()
            val searchType = ApiType.fromKind(intentManager?.articleKind?.code)
            ApiParamBuilder.putCountApiParams(params, searchType, "ln")
            ApiParamBuilder.putPrefectureCode(prefecture, params)
            createJsonObjectRequest(params)
        } else {
            createJsonObjectRequest(buildUrlParameters())
        }
    }

    /**
     * Only stores the values for the next buildUrlParameters call; no request is sent.
     */
    fun setSearchCriteria(conditions: List<String>?, criteria: OtherCriteria?, cities: List<Cities>?, tmpKeyword: String) {
        this.conditions = conditions
        this.otherCriteria = criteria
        this.cities = cities
        this.keyword = tmpKeyword
    }

    fun setPrefecture(prefecture: Prefecture?) {
        this.prefecture = prefecture
    }

    interface LineCountListener {
        fun onLineCountsReady(api: String, groupList: List<TreeItem>, childList: List<List<TreeItem>>)
    }
}
