/*
 * Fetches location suggestions for a search word and turns the JSON reply into LocationEntry rows
 * for a SuggestListener. search picks one of two parameter sets, both built on the same endpoint
 * fields, and hands them to the inherited request call. The reply returns through parseResponse,
 * which hands the parsed list to the listener. A reply with no results yields a single placeholder
 * row instead of an empty list.
 */
package app.search3

import android.content.Context
import app.endpoints.ApiUrls
import app.extensions.optJSONObjectList
import app.estate.ui.LocationEntry
import app.listing.SuggestListener
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject
import app.extensions.optJSONObjectOrNull
import app.extensions.optStringOrNull

class LocalSuggestApiService(context: Context, private val listener: SuggestListener) : ApiRequest(context) {

    override fun getApiName(): String = LocalSuggestApiService::class.java.simpleName

    /**
     * Errors are dropped here, so a failed request produces no listener call.
     */
    override fun handleError(result: OkHttpCommonManager.Result?) { }

    /**
     * The word is encoded before it goes into the params. transit only changes the .src value, and
     * exactly one branch of the when runs.
     */
    fun search(searchWord: String, transit: Boolean = false) {
        when {
            !transit -> createJsonObjectRequest(buildMapParams(StringUtils.Formatter.encode(searchWord)))
            transit -> createJsonObjectRequest(buildTransitParams(StringUtils.Formatter.encode(searchWord)))
        }
    }

    private fun buildBaseParams(searchWord: String): MutableMap<String, String> {
        val endpoint = ApiUrls.LIP_LOCAL_SUGGEST_API_URL.getEndpoint()
        return mutableMapOf(
            "query" to searchWord,
            "url" to endpoint.url,
            "appid" to endpoint.appId,
            "output" to "json"
        )
    }

    private fun buildMapParams(searchWord: String) = buildBaseParams(searchWord).apply {
        this[".src"] = "realestate_android_map"
    }

    private fun buildTransitParams(searchWord: String) = buildBaseParams(searchWord).apply {
        this[".src"] = "realestate_android_transit_map"
    }

    override fun parseResponse(json: JSONObject?) = listener.onSuggestions(parseResults(json))

    private fun parseResults(json: JSONObject?): MutableList<LocationEntry> {
        val results = mutableListOf<LocationEntry>()
        val resultSet = json?.optJSONObjectOrNull("ResultSet")
        // A missing ResultSet or a missing totalResultsReturned counts as "0", so the reply takes
        // the placeholder branch.
        val hasResults = (resultSet?.optStringOrNull("totalResultsReturned") ?: "0") != "0"
        var count = 0
        when {
            hasResults -> {
                // If the count is nonzero but Result is absent, the list stays empty and no
                // placeholder is added.
                val locationList = resultSet?.optJSONObjectOrNull("Results")?.optJSONObjectList("Result") ?: emptyList()
                for (item in locationList) {
                    // count is the 1-based position of the entry in the reply.
                    count++
                    val entry = LocationEntry().also {
                        it.pageIndex = 1
                        it.label = item.optStringOrNull("title") ?: ""
                        // Only "station" gives code "1"; a missing or any other type gives "2".
                        it.code = when (item.optStringOrNull("type") == "station") {
                            true -> "1"
                            false -> "2"
                        }
                        it.count = count
                        // title carries "lat,lon", and each part falls back on its own, e.g. lat
                        // 35.6 with no lon gives "35.6,0.0".
                        it.title = "${item.optJSONObjectOrNull("geometry")?.optStringOrNull("lat") ?: "0.0"}," +
                                "${item.optJSONObjectOrNull("geometry")?.optStringOrNull("lon") ?: "0.0"}"
                        val address = item.optStringOrNull("address") ?: ""
                        // An absent or empty address leaves description empty rather than a bare
                        // label prefix.
                        it.description = "住所:$address".takeIf { address.isNotEmpty() } ?: ""
                        it.note = item.optStringOrNull("ac") ?: ""
                    }
                    results.add(entry)
                }
            }
            !hasResults -> {
                // The placeholder sets only pageIndex and text fields; code, count and note keep
                // the LocationEntry defaults.
                val entry = LocationEntry().also {
                    it.pageIndex = 1
                    it.label = "候補がみつかりませんでした。"
                    it.title = ""
                    it.description = ""
                }
                results.add(entry)
            }
        }
        return results
    }

}
