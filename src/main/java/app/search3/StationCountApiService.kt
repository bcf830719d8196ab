/*
 * Requests per-line station counts from the count API and turns the reply into the two-level list
 * that ResultListener receives. Callers set the line code, which is required, along with search
 * conditions and an optional prefecture, then call requestSearch. requestSearch picks apiType from
 * the application's article kind and sends the parameters. parseResponse uses that same apiType to
 * choose a parser, and buildItems converts sections, their sub-items and each sub-item's entries
 * into TreeItem rows, marking the ones already chosen in the line/station selection.
 * groupByPrefecture can fold child rows from other prefectures into a single summary row.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.MansionParser
import app.alert.json.PropertyJsonParser
import app.alert.json.RentalParser
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.RowType
import app.estate.ui.TreeItem
import app.listing2.RequestState
import app.util2.ApiParamBuilder
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.json.JSONException
import org.json.JSONObject

/**
 * 駅別棟数(count)APIサービス
 */
class StationCountApiService(private val mContext: Context, private val listener: ResultListener) : ApiRequest(mContext) {

    /**
     * Overwritten from the article kind each time a request is built; parseResponse reads it to
     * pick the parser, so it must reflect the request being answered.
     */
    private var apiType: ApiType = ApiType.COMMON_API
    private var otherCriteria: OtherCriteria? = null
    private var lineCodes: List<String>? = null
    private var prefectureCode: String? = null
    private var cities: List<Cities>? = null
    /**
     * Selected line/station pairs; when this is null, buildItems falls back to the application's
     * lineStations.
     */
    private var lineStations: List<LineStations>? = null
    private var keyword: String = ""
    /**
     * Sent as the ln parameter, and both request paths read it with !!, so setLineCode must be
     * called before requestSearch or buildSearchParams.
     */
    private var lineCode: String? = null

    interface ResultListener {
        /**
         * groupList and childList are index-aligned: each section title has an empty child list,
         * and each sub-item row has its own child rows.
         */
        fun onLineCountsReady(api: String, groupList: List<TreeItem>, childList: List<List<TreeItem>>)

        fun onError(apiName: String?)
    }

    override fun getApiName(): String {
        return StationCountApiService::class.java.simpleName
    }

    @Throws(JSONException::class)
    override fun parseResponse(response: JSONObject?) {
        // A null body produces no callback to the listener.
        if (response == null) {
            return
        }
        var itemList = ArrayList<TreeItem>()
        var childItemList = ArrayList<List<TreeItem>>()

        val buildings = when (apiType) {
            ApiType.NEW_API -> MansionParser.parseSearchResult(response)
            ApiType.RENTAL_API -> RentalParser.parseSearchResult(response)
            else -> PropertyJsonParser.parseSearchResult(response)
        }
        buildItems(itemList, childItemList, buildings)

        // For this class the name equals the value of getApiName.
        val name = javaClass.simpleName

        listener.onLineCountsReady(name, itemList, childItemList)
    }

    fun setLineCode(lineCode: String) {
        this.lineCode = lineCode
    }

    fun setSearchConditions(
        lineCodes: List<String>?,
        otherCriteria: OtherCriteria?,
        cities: List<Cities>?,
        lineStations: List<LineStations>?, keyword: String
    ) {
        this.lineCodes = lineCodes
        this.otherCriteria = otherCriteria
        this.cities = cities
        this.lineStations = lineStations
        this.keyword = keyword
    }

    /**
     * A null prefecture or a null code clears prefectureCode, which turns off grouping in
     * groupByPrefecture.
     */
    fun setPrefecture(prefecture: Prefecture?) {
        this.prefectureCode = null
        if (prefecture?.code != null) {
            this.prefectureCode = prefecture.code
        }
    }

    /**
     * グループ名先頭2文字の都道府県コードごとにグルーピングする。
     * */
    private fun groupByPrefecture(selectPrefectureCd: String?, locationsMap: Map<String, String>, orgChildItemList: MutableList<TreeItem>): MutableList<TreeItem> {
        // Splits the children into runs of consecutive entries that share the first two characters
        // of groupName. For example, groups "13a", "13b" and "14c" with selection "13" give run 13
        // as [0,2) and run 14 as [2,3); the selected run stays flat and the 14 run becomes one
        // summary row. Without a selected code the list is returned unchanged.
        return if (selectPrefectureCd != null && selectPrefectureCd.isNotEmpty()) {
            var pfList = mutableListOf<MutableMap<String, Any>>()
            var curPF: String? = null
            var curStartIdx: Int = 0;
            for (idx in orgChildItemList.indices) {
                var orgChildItem = orgChildItemList.get(idx)
                // Entries with a missing or one-character groupName start no run and fall into
                // whichever run surrounds them, because runs are index ranges.
                var group = orgChildItem.groupName ?: continue
                if(group.length < 2) continue

                var pf = group.substring(0, 2)
                if (curPF == null || pf != curPF) {
                    if (curPF != null) {
                        // A run closes at the index where the code changes, and end indices are
                        // exclusive, as subList expects.
                        pfList.add(mutableMapOf("prefectureCd" to curPF, "startIndex" to curStartIdx, "endIndex" to idx))
                        curStartIdx = idx
                    }
                    curPF = pf
                }
            }
            // The last open run is closed at the end of the list.
            pfList.add(mutableMapOf("prefectureCd" to (curPF ?: ""), "startIndex" to curStartIdx, "endIndex" to orgChildItemList.count()))

            val childItemList = ArrayList<TreeItem>()
            for (pfObj in pfList) {
                var curPFCode = pfObj["prefectureCd"] as String
                var startIdx = pfObj["startIndex"] as Int
                var endIdx = pfObj["endIndex"] as Int
                if (selectPrefectureCd == curPFCode) {
                    // 選択した都道府県の場合はグループ化しない
                    childItemList.addAll(orgChildItemList.subList(startIdx, endIdx))
                } else {
                    var prefectureNm = locationsMap[curPFCode]
                    var firstItem = orgChildItemList.get(startIdx)
                    var lastItem = orgChildItemList.get(endIdx - 1)
                    var childList = orgChildItemList.subList(startIdx, endIdx)

                    // A run that contains an already chosen entry is also kept flat, so the choice
                    // stays visible.
                    val hasSelected = childList.any { it.isExpanded }
                    if (hasSelected) {
                        childItemList.addAll(childList)
                    } else {
                        // The summary row copies the first entry's label, code and groupName and
                        // holds the run as its children. Its note gives the range of descriptions
                        // plus the name from locationsMap, such as "A～C（name）", or just "A（name）"
                        // for a one-entry run.
                        val countItem = TreeItem().apply {
                            val orgItem = firstItem
                            selected = true
                            label = orgItem.label
                            code = orgItem.code
                            groupName = orgItem.groupName
                            summary = null
                            category = RowType.ITEM_2
                            text = null
                            description = null
                            subtitle = null
                            isVisible = false
                            isExpanded = false
                            var startLabel = if(startIdx == endIdx -1) orgItem.description else orgItem.description + "～" + lastItem.description

                            note = (startLabel ?: "") + "（${prefectureNm}）"
                            children = childList
                        }
                        childItemList.add(countItem)
                    }
                }
            }
            childItemList
        } else {
            orgChildItemList;
        }
    }

    /**
     * Fills itemList and childItemList in step. Each section adds a TITLE_L row with an empty
     * child list, and each sub-item adds an ITEM_1 row with its ITEM_2 child rows, so
     * childItemList[i] always belongs to itemList[i].
     */
    private fun buildItems(itemList: MutableList<TreeItem>, childItemList: MutableList<List<TreeItem>>, result: RequestState) {
        // 駅の指定がない選択済み路線のコード
        var linesWithStation = mutableListOf<String?>()
        var stationMap = mutableMapOf<String, MutableList<String?>>()
        val application = mContext.getApplicationContext() as IntentManager
        var lineStationsValue = lineStations ?: application.lineStations
        // Collects the current selection. Entries without a station code give line codes chosen
        // whole, and each entry with a station maps that station's key to every line code chosen
        // with it, so one station picked on two lines gives one key with two codes.
        if (!lineStationsValue.isNullOrEmpty()) {
            for (value in lineStationsValue) {
                var line = value.line
                val stationInfo = value.station
                if (stationInfo == null || TextUtils.isEmpty(stationInfo.code)) {
                    linesWithStation.add(line?.code)
                } else {
                    var keyName = stationInfo.codeNameToString()
                    if(stationMap.containsKey(keyName))  {
                        stationMap[keyName]?.add(line?.code)
                    } else {
                        stationMap[keyName] = ArrayList<String?>().apply {
                            add(line?.code)
                        }
                    }
                }
            }
        }

        for (section in result.events) {
            val line = section.title
            val title = TreeItem().apply {
                selected = true
                label = line
                summary = line
                category = RowType.TITLE_L
                key = section.area
                hint = section.area
                subtitle = "0"
            }
            itemList.add(title)

            childItemList.add(ArrayList())
            val stationList = section.subItems
            for (station in stationList) {
                val stationName = station.label

                val item = TreeItem().apply {
                    selected = true
                    label = line
                    code = stationName
                    summary = stationName
                    category = RowType.ITEM_1
                    text = station.description

                    // Description and hint append the formatted count to the text, while subtitle
                    // keeps the raw count.
                    val description = station.description + StringUtils.formatCount(station.count)
                    this.description = description

                    key = station.description
                    hint = station.description + StringUtils.formatCount(station.count)

                    subtitle = station.count

                    isVisible = true
                    isFlagged = true

                    // A sub-item whose label is among the wholly chosen line codes starts expanded
                    // and disabled.
                    if (linesWithStation.contains(summary)) {
                        isExpanded = true
                        isEnabled = false
                    } else {
                        isExpanded = false
                        isEnabled = true
                    }
                }
                itemList.add(item)
                // Index of the row just added; it is used to disable that row when one of its
                // children is already chosen.
                val titlePosition = itemList.size - 1

                val childItems = ArrayList<TreeItem>()
                for (childStation in station.entries) {
                    val subItem = TreeItem().apply {
                        selected = false
                        label = line
                        code = stationName
                        groupName = childStation.seventh
                        summary = childStation.first
                        category = RowType.ITEM_2
                        text = childStation.second

                        val description = childStation.second
                        this.description = description

                        subtitle = childStation.eighth
                        isVisible = true

                        var stationKey = "${childStation.first}-${childStation.second}"
                        // A child counts as chosen when its first-second key is in stationMap and
                        // the list under that key holds this sub-item's label; the parent row is
                        // then disabled.
                        if(stationMap.containsKey(stationKey) && stationMap[stationKey]?.contains(stationName) == true) {
                            isExpanded = true
                            if (titlePosition >= 0) {
                                itemList.get(titlePosition).isEnabled = false
                            }
                        } else {
                            isExpanded = false
                        }
                    }
                    childItems.add(subItem)
                }
                // Child rows pass through prefecture grouping, with the sub-item's attributes
                // serving as the code-to-name map.
                childItemList.add(groupByPrefecture(prefectureCode, station.attributes, childItems))
            }
        }
    }

    /**
     * 検索を実行する
     *
     * @param fromOptional trueの場合は路線と並び順のパラメータのみで検索する
     */
    fun requestSearch(fromOptional: Boolean = false, isCrossBuySearch: Boolean = false) {
        // The optional path sends only the shared count parameters, ln and sort; the other path
        // also adds group id, city, keyword and category parameters through buildSearchParams.
        if (fromOptional) {
            val params = HashMap<String, String>()

            val application = context?.getApplicationContext() as IntentManager
            val articleKind = application.articleKind
            apiType = ApiType.fromKind(articleKind?.code)

            // 共通パラメータを設定
            ApiParamBuilder.putCountApiParams(params, apiType, "st")
            params.put("ln", lineCode!!)
            // NEW_API sorts by st_cnt and every other type by stc, both after ln.
            if (apiType === ApiType.NEW_API) {
                params.put("sort", "+ln +st_cnt")
            } else {
                params.put("sort", "+ln +stc")
            }

            createJsonObjectRequest(params)
        } else {
            createJsonObjectRequest(buildSearchParams(isCrossBuySearch))
        }
    }

    fun buildSearchParams(isCrossBuySearch: Boolean): MutableMap<String, String> {
        val application = context?.getApplicationContext() as IntentManager
        val articleKind = application.articleKind
        apiType = ApiType.fromKind(articleKind?.code)
        val params = HashMap<String, String>()

        // 共通パラメータを設定
        ApiParamBuilder.putCountApiParams(params, apiType, "st")
        params["ln"] = lineCode!!

        if (apiType === ApiType.NEW_API) {
            params["sort"] = "+ln +st_cnt"
        } else {
            params["sort"] = "+ln +stc"
        }

        // The group id parameter depends on isCrossBuySearch.
        ApiParamBuilder.addGroupId(params, context, isCrossBuySearch)

        val cities = this.cities
        if (cities != null) {
            val geoCodes = ApiParamBuilder.joinCityCodes(cities)
            // geo is left out when the cities join to null.
            if (geoCodes != null) {
                params["geo"] = geoCodes
            }
        }

        ApiParamBuilder.addKeywordSearchParams(
            params, context, otherCriteria, lineCodes, keyword, isCrossBuySearch
        )

        // 中古マンション・土地・中古戸建・新築戸建の場合は ag_flg を付加する
        val articleKind_new = (context?.getApplicationContext() as IntentManager).articleKind
        val estateCategory = EstateCategory.fromCode(articleKind_new?.code)
        // ag_flg=1 is added only for these four categories.
        if (estateCategory === EstateCategory.USED_APARTMENT
            || estateCategory === EstateCategory.LAND
            || estateCategory === EstateCategory.USED_HOUSE
            || estateCategory === EstateCategory.NEW_HOUSE
        ) {
            params["ag_flg"] = "1"
        }

        return params
    }

    /**
     * HTTPエラー時にリスナーへ通知する
     */
    override fun handleError(result: OkHttpCommonManager.Result?) {
        // Only the API name is reported; the HTTP result is not passed on.
        listener.onError(getApiName())
    }
}
