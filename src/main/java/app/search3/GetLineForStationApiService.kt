/*
 * Requests the lines that serve a set of station codes and regroups the parsed result by station
 * before handing it to the listener. The caller sets stationCodes and then calls startRequest,
 * which sends the parameters from buildQueryParams. The response then goes to parseResponse, which
 * builds two maps and passes them to onLinesLoaded, while a failed request calls onDone. A null
 * response returns without calling the listener at all.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.PropertyJsonParser
import app.endpoints.ApiType
import app.listing.EstateSearchCallback
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Line
import org.json.JSONObject

class GetLineForStationApiService(private val mContext:Context, private val listener:EstateSearchCallback) : ApiRequest(mContext) {

    override fun getApiName(): String {
        return GetLineForStationApiService::class.java.simpleName
    }

    override fun parseResponse(jSONObject: JSONObject?) {
        if (jSONObject == null)
            return
        val parseSearchResult = PropertyJsonParser.parseSearchResult(jSONObject)
        // station code -> lines serving it, and station code -> station name
        val vector = HashMap<String, ArrayList<Line>>()
        val hashtable = HashMap<String,String>()
        // Each subItem describes one line, with its label as the code and its description as the
        // name, and each of its entries pairs a station code (first) with a station name (second).
        for (listingSection in parseSearchResult.events) {
            for (attributeEntry in listingSection.subItems) {
                for (str in attributeEntry.entries.iterator()) {
                    // Only the first name seen for a station code is kept, so later duplicates are
                    // ignored.
                    if (!hashtable.containsKey(str.first))
                        hashtable[str.first] = str.second
                    // A new Line is built for every entry, so a line serving several stations
                    // lands in each station's list as a separate object; for example, a subItem
                    // labelled L1 with entries for S1 and S2 gives S1=[L1] and S2=[L1].
                    val line = Line()
                    line.code = attributeEntry.label
                    line.name = attributeEntry.description
                    if (!vector.containsKey(str.first)) {
                        vector[str.first] = arrayListOf(line)
                    } else {
                        var arrayList = vector[str.first]
                        arrayList?.add(line)
                    }
                }
            }
        }
        listener.onLinesLoaded(vector,hashtable)
    }

    fun buildQueryParams(): MutableMap<String,String> {
        val hashMap = HashMap<String, String>()
        ApiParamBuilder.putCountApiParams(hashMap, ApiType.COMMON_API,"st")
        if (stationCodes != null) {
            // Codes are joined with spaces, so ["100","200"] becomes "100 200"; this replaces any
            // "st" value already in the map, and a null list leaves the map as putCountApiParams
            // built it.
            hashMap["st"] = TextUtils.join(" ", stationCodes!!)
        }
        return hashMap
    }

    /**
     * Read only when the parameters are built, so it must be set before startRequest.
     */
    var stationCodes:List<String>? = null

    override fun handleError(result: OkHttpCommonManager.Result?) {
        // On error the listener gets onDone with no line data.
        listener.onDone()
    }

    fun startRequest() {
        createJsonObjectRequest(buildQueryParams())
    }
}
