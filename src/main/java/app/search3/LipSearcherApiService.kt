/*
 * Searches a location API by position, by genre codes or by keyword, and turns the JSON reply into
 * LocationEntry lists for a StationListListener. Each search method fills a parameter map and
 * calls createJsonObjectRequest; the reply arrives in parseResponse, or in handleError on failure.
 * After a nearby search, one StationSelectSuggestApiService request is sent per parsed entry, and
 * the entries are reported only after the replies arrive. The suggest replies go to either
 * areaSearchCallback or this class's onLoaded. The companion's lastGcCodes and searchKeyword are
 * shared by every instance: the search methods write them and parsing reads them, so they must be
 * set before the reply is parsed.
 */
package app.search3

import app.alert.json.JsonHelper
import android.content.Context
import app.endpoints.ApiUrls
import app.estate.ui.EstateReportDraft
import app.estate.ui.LocationEntry
import app.extensions.countLeadingLetterOrDigit
import app.extensions.notFoundIndex
import app.extensions.optJSONObjectList
import app.extensions.optList
import app.listing.PinLoadCallback
import app.listing.StationListListener
import app.mapbox.util.getLatitude
import app.mapbox.util.getLongitude
import app.search4.AppConfig
import app.util2.StringUtils
import com.mapbox.geojson.Point
import java.text.Normalizer
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/**
 * isFromStation adds a fixed filter parameter to location and keyword queries. isAreaSearchParser
 * selects both the detail level and the parsing branch. isSearchNearAreaStation chooses which
 * callback handles the suggest replies after a nearby search.
 */
class LipSearcherApiService(
    context: Context,
    private val isFromStation: Boolean = false,
    private val isAreaSearchParser: Boolean = false,
    private val isSearchNearAreaStation: Boolean = false
) : ApiRequest(context), PinLoadCallback {
    /**
     * Each search method sets this before sending its request; parseResponse reads it to decide
     * whether to report at once or run the suggest follow-up.
     */
    private var  isNearbySearch  = false

    private var stationNameListener: StationListListener? = null

    /**
     * Collects entries matched by areaSearchCallback across several suggest replies until the last
     * reply arrives.
     */
    private val stationResults: MutableList<LocationEntry> = ArrayList()

    /**
     * Holds the nearby batch that onLoaded is completing; it stays null when no such batch is
     * waiting, and late replies are then ignored.
     */
    private var pendingResults: MutableList<LocationEntry>? = null

    /**
     * Counts suggest requests sent but not yet answered; parseResponse increments it per request
     * and areaSearchCallback decrements it per reply.
     */
    private var pendingRequests = 0

    private val areaSearchCallback = object : PinLoadCallback {
        override fun onLoaded(handle: BaseApiServices, list: List<EstateReportDraft>?) {
            // The count drops before the reply is checked, so replies with no data or no match
            // still move the batch toward completion.
            pendingRequests--
            val data: LocationEntry? = handle.data as? LocationEntry
            if (data != null && list != null) {
                val text: String? = data.name
                // Only entries without a name are filled. The first reply item whose label equals
                // the entry's label, directly or after NFKC normalization, supplies the name and
                // the other fields; NFKC turns full-width "１" into "1", for example.
                if (text == null || text.length == 0) {
                    for (item in list) {
                        val itemName = item.label
                        val n = Normalizer.normalize(data.label, Normalizer.Form.NFKC)
                        val n2 = Normalizer.normalize(itemName, Normalizer.Form.NFKC)
                        if (data.label == itemName || n == n2) {
                            // The same object that sits in pendingResults is changed and then
                            // appended; entries with no matching item are never appended and so
                            // drop out of the report.
                            stationResults.add(data.apply {
                                label = itemName
                                name = item.title
                                summary = item.summary
                                description = item.description
                            })
                            break
                        }
                    }
                }
            }
            // Report only once every suggest request has answered
            if (pendingRequests == 0) {
                var stationList = stationResults
                // Entries without a name are dropped, and distinctBy keeps the first entry for
                // each name.
                val listNotNull = stationList.filter { it.name != null && (it.name ?: "").isNotEmpty() }
                val distinctList = listNotNull.distinctBy { it.name }

                notifyListener(distinctList)

                // The filtered list is a new list, so clearing here empties only the buffer for
                // the next batch and not what the listener received.
                stationResults.clear()
            }
        }
    }

    override fun getApiName(): String = LipSearcherApiService::class.java.simpleName

    /**
     * With no nearby search the parsed list is reported directly. Otherwise it is copied into
     * pendingResults, and each label is cut before its first "(" and sent as a suggest query
     * together with the entry's note.
     */
    override fun parseResponse(jsonObject: JSONObject?) {
        val parseResults = parseFeatures(jsonObject, isAreaSearchParser)

//         駅名が高岡(インターパーク前)というようのものがあるの高岡に駅の名前を置き換える
        if (!isNearbySearch) {
            notifyListener(parseResults)
            return
        }
        pendingResults = ArrayList<LocationEntry>().apply {
            addAll(parseResults)
        }
        for (info in parseResults) {
            info.label?.let {  label ->
                val nameArray: Array<String> = label.split("\\(".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (nameArray.isNotEmpty()) {
                    val label = nameArray.first()
                    info.label = label
                    context?.let {
                        // The count is raised before the request is sent, so a reply can never
                        // drive it below the number still outstanding.
                        pendingRequests++
                        var stationSuggestApiService = StationSelectSuggestApiService(it)
                        // areaSearchCallback gathers results into stationResults. Passing this
                        // routes replies to onLoaded, which works on pendingResults instead.
                        if(isSearchNearAreaStation){
                            stationSuggestApiService.setListener(areaSearchCallback)
                        }else{
                            stationSuggestApiService.setListener(this)
                        }
                        // The entry rides along as data so the callback can tell which entry a
                        // reply belongs to.
                        stationSuggestApiService.data = info
                        stationSuggestApiService.searchStations(label, info.note)
                    }
                }
            }
        }
        // pendingResults was just assigned, so this branch runs only when parsing produced nothing
        // and no suggest request went out; the empty list is then reported at once.
        if (( pendingResults ?: ArrayList<LocationEntry>() ).isNullOrEmpty()) {
            notifyListener(( pendingResults ?: ArrayList<LocationEntry>() ))
            pendingResults = null
        }
    }

    /**
     * Failure is reported as null, unlike an empty result, which is reported as an empty list.
     */
    override fun handleError(result: OkHttpCommonManager.Result?) {
        notifyListener(null)
    }

    override fun onLoaded(handle: BaseApiServices, list: List<EstateReportDraft>?) {
        // Replies that arrive after the batch was reported and cleared are dropped here.
        pendingResults ?: return

        val data: EstateReportDraft? = handle.data as? EstateReportDraft

        // An entry whose title is still null is completed from the first reply item with an equal
        // or NFKC-equal label. If the reply is empty, that entry is removed from the batch
        // instead.
        if (data != null && data.title == null) {
            if ( ! list.isNullOrEmpty()) {
                for (item in list) {
                    val itemLabel: String? = item.label
                    val n = Normalizer.normalize(data.label, Normalizer.Form.NFKC)
                    val n2 = Normalizer.normalize(itemLabel, Normalizer.Form.NFKC)
                    if (data.label == itemLabel || n == n2) {
                        data.label = itemLabel
                        data.title = item.title
                        data.summary = item.summary
                        data.description = item.description
                        break
                    }
                }
            } else {
                pendingResults?.remove(data)
            }
        }
        // The batch is reported only when every remaining entry has a title; removed entries no
        // longer hold it back.
        var allTitle = true
        for (info in pendingResults?: ArrayList<LocationEntry>()) {
            if (info.title == null) {
                allTitle = false
            }
        }
        if (allTitle) {
            notifyListener(pendingResults ?: ArrayList<LocationEntry>())
            pendingResults = null
        }
    }

    /**
     * The URL and app id come from ApiUrls. The detail level follows the same flag that chooses
     * the parsing branch in parseFeatures.
     */
    private fun addCommonParams(map: MutableMap<String, String>) {
        val values = ApiUrls.resolve(ApiUrls.LIP_SEARCHER_API_URL)
        map["url"] = values.url
        map["appid"] = values.appId
        map["output"] = "json"
        map[".src"] = "realestate-app-android"
        map["detail"] = if (isAreaSearchParser) "full" else "simple"
    }

    private fun addLocationParams(map: MutableMap<String, String>, center: Point, distance: Int) {
        map["lat"] =
            StringUtils.formatDouble(center.getLatitude())
        map["lon"] =
            StringUtils.formatDouble(
                center.getLongitude()
            )
        // The distance is divided by 1000 and clamped to 0.1–5000. For example, 50 becomes 0.05
        // and then 0.1, while 1200 becomes 1.2.
        var km: Double = (distance.toDouble() / 1000.0)
        if (km < 0.1) {
            km = 0.1
        } else if (km > 5000.0) {
            km = 5000.0
        }
        map["dist"] =
            StringUtils.formatDouble(km)
        map["results"] = AppConfig.getHistoryLimitText()
        map["sort"] = "geo"
        if (isFromStation) {
            // This filter is added only for station searches, and addKeywordParams adds the same
            // value.
            map["x_binary_filter"] = "X_transit_BinaryFilterCustom1:64eb1163b0f13dacfd3a5cb96b333a53"
        }
    }

    /**
     * The genre codes are joined with commas in set iteration order, so {"01","02"} gives "01,02".
     * The same distance clamp as for location searches applies.
     */
    private fun addGenreParams(
        map: MutableMap<String, String>, gcCodes: Set<String>, center: Point, distance: Int
    ) {
        map["gc"] = gcCodes.joinToString(",")
        map["lat"] =
            StringUtils.formatDouble(center.getLatitude())
        map["lon"] =
            StringUtils.formatDouble(
                center.getLongitude()
            )
        var km = distance.toDouble() / 1000.0
        if (km < 0.1) {
            km = 0.1
        } else if (km > 5000.0) {
            km = 5000.0
        }
        map["dist"] =
            StringUtils.formatDouble(km)
        map["results"] = AppConfig.getHistoryDays()
        map["sort"] = "geo"
        map["facet"] = "genre"
    }

    /**
     * A null ac or query is sent as an empty string rather than left out.
     */
    private fun addKeywordParams(map: MutableMap<String, String>, ac: String?, query: String?) {
        map["ac"] = ac ?: ""
        map["query"] = query ?: ""
        if (isFromStation) {
            map["x_binary_filter"] = "X_transit_BinaryFilterCustom1:64eb1163b0f13dacfd3a5cb96b333a53"
        }
    }

    /**
     * Setting the flag routes the reply through the suggest follow-up in parseResponse.
     */
    fun searchNearby(center: Point, distance: Int) {
        isNearbySearch = true
        val map: MutableMap<String, String> = HashMap()
        addCommonParams(map)
        addLocationParams(map, center, distance)
        createJsonObjectRequest(map)
    }

    fun searchByGenreCodes(gcCodes: Set<String>, center: Point, distance: Int) {
        isNearbySearch = false
        // The codes are stored in the shared companion, so a genre search on any instance replaces
        // them for every later parse, including nearby and keyword parses.
        lastGcCodes = gcCodes
        val map: MutableMap<String, String> = HashMap()
        addCommonParams(map)
        addGenreParams(map, gcCodes, center, distance)
        createJsonObjectRequest(map)
    }

    fun searchByKeyword(ac: String?, query: String?) {
        isNearbySearch = false
        // The match passes in addStationsFromObject compare station names and readings against
        // this stored keyword.
        searchKeyword = query ?: ""
        val map: MutableMap<String, String> = HashMap()
        addCommonParams(map)
        addKeywordParams(map, ac, query)
        createJsonObjectRequest(map)
    }

    fun setListener(listener: StationListListener) {
        stationNameListener = listener
    }

    /**
     * Does nothing when no listener has been set.
     */
    fun notifyListener(result: List<LocationEntry>?) {
        stationNameListener?.onStationsLoaded(result)
    }

    /**
     * The declaration order sets the ranking, because parseFeatures runs one pass per value in
     * this order.
     */
    private enum class MatchType {
        FIRSTEQUAL, FIRSTSTARTS, STARTS, CONTAINS, OTHER
    }

    companion object {
        private var lastGcCodes: Set<String> =
            HashSet<String>()
        private var searchKeyword = ""

        /**
         * Builds an entry from a child Feature, using the parent's GenreInfo and GovernmentCode.
         * It returns null when the label, note or title ends up as an empty string.
         */
        private fun createStationFromFeature(index: Int, parent: JSONObject?, child: JSONObject?): LocationEntry? {
            val item = LocationEntry()
            val name = child?.let { JsonHelper.getStringOrNull(it, "Name") } ?: ""
            var address = ""
            val property = child?.let { JsonHelper.optJSONObject(it, "Property") }
            if (property != null) {
                address = JsonHelper.getStringOrNull(property, "Address") ?: ""
            }
            val summary = "住所:$address"

            // A null parent means no genres, so detail and caption stay unset.
            val genreInfoList = if (parent != null) parent.optJSONObjectList("GenreInfo")
                                                ?: emptyList<JSONObject>()
            else emptyList<JSONObject>()

            for (genre in genreInfoList) {

                var gcCode = JsonHelper.getStringOrNull(genre, "Code") ?: ""

                // Codes match by prefix, so gc code "010203" with stored code "01" matches. There
                // is no break, so the last matching code sets detail and caption.
                for (code in lastGcCodes) {

                    if (gcCode.startsWith(code)) {

                        item.detail = gcCode
                        if (genre.has("Name")) {
                            item.caption = genre.getString("Name")
                        }
                    }
                }
                // This code is the only one that sets code "1"; the index is stored one-based.
                if (gcCode == "0306006") {
                    item.code = "1"
                    item.count = index  + 1
                }
            }
            // Only a code that is an empty string becomes "2"; a null code makes ?.isEmpty() null,
            // so the branch is skipped.
            if (item.code?.isEmpty() == true) {
                item.code = "2"
                item.count = index  + 1
            }
            // The name is cut to the length countLeadingLetterOrDigit returns, unless that is
            // Int.notFoundIndex, in which case the whole name is kept.
            val i = name.countLeadingLetterOrDigit()
            val name2 = if (i != Int.notFoundIndex) name.substring(0 until i) else name

            // A single trailing 駅 is removed, so "X駅" becomes "X".
            val name3 = if (name2.endsWith("駅")) name2.dropLast(1) else name2

            item.pageIndex = 1
            // org.json getString throws when GovernmentCode is missing. Otherwise take(5) keeps at
            // most five characters and returns shorter codes whole.
            item.note = parent?.getString("GovernmentCode")?.take(5)
            item.label = name3
            item.summary = summary

            item.description = address

            val geometry = child?.let{JsonHelper.optJSONObject(it, "Geometry")}
            if (geometry == null) {
                item.title = ""
            } else {
                item.title = JsonHelper.getStringOrNull(geometry, "Coordinates") ?: ""
            }

            // Null fields pass this check, because ?.isEmpty() == true is false for null.
            if (item.label?.isEmpty() == true || item.note?.isEmpty() == true || item.title?.isEmpty() == true
            ) {
                return null
            }
            return item
        }

        /**
         * A missing ResultInfo or Count is treated as "0", and a count of "0" yields an empty
         * list. Otherwise isAreaSearchParser picks either nested Children parsing or the ranked
         * station passes.
         */
        private fun parseFeatures(parent: JSONObject?, isAreaSearchParser: Boolean): List<LocationEntry> {
            val resultInfo = parent?.let { JsonHelper.optJSONObject(it, "ResultInfo") }
            var strCount= "0"
            if (resultInfo != null) {
                strCount = JsonHelper.getStringOrNull(resultInfo, "Count") ?: "0"
            }
            var hasOthers = strCount != "0"
            var featureList: List<JSONObject>? = parent?.let{it?.optJSONObjectList("Feature")}

            return if (featureList == null) {
                emptyList<LocationEntry>()
            } else if (isAreaSearchParser && hasOthers) {
                val allResults = mutableListOf<List<LocationEntry>>()

                // Each Children element wraps its own Feature. The parent's index is passed down,
                // so all children of one parent share the same count.
                featureList.forEachIndexed { parentIndex, featureInfo ->
                    val featureInfoChildren = featureInfo?.optJSONObjectList("Children")

                    if (featureInfoChildren != null) {
                        val subResults = mutableListOf<LocationEntry>()
                        for (child in featureInfoChildren) {
                            val child2 = JsonHelper.optJSONObject(child, "Feature")
                            val singleResult = createStationFromFeature(parentIndex, featureInfo, child2)
                            if (singleResult != null) {
                                subResults.add(singleResult)
                            }
                        }
                        allResults.add(subResults)
                    }
                }
                // After flattening, distinctBy keeps the first entry for each label across all
                // parents.
                allResults
                    .flatten() // 平坦化
                    .distinctBy { it.label }
            } else if (!isAreaSearchParser && hasOthers) {
                // resultList and names are shared by every pass and every record, so an entry
                // found in an earlier pass is never added again in a later one.
                val resultList = mutableListOf<LocationEntry>()
                val names = mutableListOf<String>()

                // The five passes place exact first-station matches first, then first-station
                // prefixes, then any-station prefixes, then substrings, and last everything else.
                for (matchType in MatchType.values()) {
                    featureList.forEachIndexed { index, record ->
                        addStationsFromObject(index, record, resultList, names, matchType)
                    }
                }
                resultList
            } else {
                emptyList()
            }
        }


        /**
         * Checks one record's stations against one match type. A new key adds an entry; a key
         * already seen has this railway merged into the existing entry.
         */
        private fun addStationsFromObject(
            resultCount: Int,
            record3: JSONObject?,
            outputList: MutableList<LocationEntry>,
            namesList: MutableList<String>,
            matchType: MatchType
        ) {
            if (record3 == null) return
            val govCode = JsonHelper.getStringOrNull(record3, "GovernmentCode") ?: ""
            var stationLabel = ""
            val yomi = JsonHelper.getStringOrNull(record3, "Yomi") ?: ""
            val strippedKeyword = StringUtils.toYomi(searchKeyword)
            val address = JsonHelper.getStringOrNull(record3, "Address") ?: ""
            // A record without a Station array adds nothing.
            val stations = record3?.optJSONObjectList("Station") ?: return

            // FIRSTEQUAL and FIRSTSTARTS only look at the first station
            val endIndex = if (matchType == MatchType.FIRSTEQUAL || matchType == MatchType.FIRSTSTARTS) {
                0
            } else { stations.size - 1 }

            // When the station list is empty, endIndex is -1 for the later passes, so the range is
            // empty. For the first two passes the range is 0..0, getOrNull returns null, and the
            // station is skipped.
            for (stationIndex in 0..endIndex) {
                val station = stations.getOrNull(stationIndex)
                stationLabel = ""

                if (station != null) {
                    stationLabel = JsonHelper.getStringOrNull(station, "Name") ?: "" //駅名を取得
                    val railway = JsonHelper.getStringOrNull(station, "Railway") ?: ""

                    // A station is skipped when any earlier output entry has exactly this railway
                    // as its description, whichever record added that entry.
                    val isDuplicate = outputList.any{ it.description == railway }
                    if(isDuplicate){
                        continue
                    }

                    val nameArray: Array<String> = stationLabel.split("\\(".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                    var label = if(nameArray.isEmpty()) {
                            stationLabel
                        } else {
                            nameArray[0]
                        }
                        // The key is the name before "(" plus the government code, so "A(B)" with
                        // code "13101" becomes "A 13101". The entry itself still gets the full
                        // station name.
                        label = "$label $govCode"

                    val matched = when (matchType) {
                        MatchType.FIRSTEQUAL ->
                            stationLabel == searchKeyword || yomi == strippedKeyword
                        MatchType.FIRSTSTARTS ->
                            stationLabel.startsWith(searchKeyword) || yomi.startsWith(strippedKeyword)
                        MatchType.STARTS ->
                            stationLabel.startsWith(searchKeyword)
                        MatchType.CONTAINS ->
                            stationLabel.contains(searchKeyword)
                        MatchType.OTHER -> true
                    }
                    // OTHER accepts every station; every other pass skips stations that do not
                    // match.
                    if(matchType != MatchType.OTHER)
                        if(!matched) continue

                    // namesList and outputList grow together, one add each in the branch below, so
                    // an index into one is valid for the other.
                    val existingIndex = namesList.indexOf(label)
                    if (existingIndex < 0) {
                        namesList.add(label)
                        val item = LocationEntry()

                        val genreInfoList = record3?.optJSONObjectList("GenreInfo") ?: emptyList<JSONObject>()
                        for (genre in genreInfoList) {

                            val gcCode = JsonHelper.getStringOrNull(genre, "Code") ?: ""
                            for (code in lastGcCodes) {
                                // The scan stops at the first matching code whose genre has a
                                // Name; a match without a Name leaves the scan running.
                                if (gcCode.startsWith(code)) {
                                    item.detail = gcCode
                                    if (genre.has("Name")) {
                                        item.caption = JsonHelper.getStringOrNull(genre, "Name")
                                        break
                                    }

                                }
                            }
                            // This code appends 駅 to the label and ends the genre scan, so later
                            // genres are not examined.
                            if (StringUtils.isEqual(gcCode, "0306006")) {
                                item.code = "1"
                                item.count = resultCount + 1
                                stationLabel += "駅"
                                break
                            }
                        }

                        // Any code that StringUtils.parseInt does not read as positive is replaced
                        // by "2".
                        if (StringUtils.parseInt(item.code) <= 0) {
                            item.code = "2"
                            item.count = resultCount + 1
                        }
                        item.pageIndex = 1
                        item.note = govCode.take(5)
                        item.label = stationLabel
                        item.summary = address


                        item.description = railway
                        val geomRecords = record3?.optJSONObjectList("Geometry")

                        // The title is the first Geometry element's Coordinates joined with
                        // commas, so ["139.7","35.6"] becomes "139.7,35.6"; it is an empty string
                        // when any part is missing.
                        item.title =  if(geomRecords == null) {
                                ""
                            } else {
                                val geomRecord =  geomRecords.firstOrNull()
                                if(geomRecord == null) {
                                    ""
                                } else {
                                    val coordinates = geomRecord?.optList<String>("Coordinates")
                                    if(coordinates == null) "" else coordinates.joinToString(",")
                                }
                            }
                        outputList.add(item)
                    } else if( ! outputList[existingIndex].description!!.contains(railway) ){
                        outputList[existingIndex].description = outputList[existingIndex].description + "・" + railway
                    }
                }
            }
        }
    }
}
