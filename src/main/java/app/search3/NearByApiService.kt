/*
 * Requests nearby cities by city code from the master API and passes the parsed list to a
 * NearByListener. requestCities sends the codes and, in MODE2, extra layer parameters. In MODE2,
 * parseResponse renames the cities supplied earlier through setCachedCities; in MODE1, or with no
 * mode, it builds new Cities from the reply. Every parsed response ends in one onResult call, even
 * after a parse failure, while request failures go to onError.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.JsonHelper
import app.endpoints.ApiUrls
import app.endpoints.DisplayMode
import app.endpoints.EstateCategory
import app.listing.NearByListener
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import org.json.JSONObject

class NearByApiService(private val mContext: Context, private val nearByApiMode: DisplayMode?, private val listener: NearByListener) : ApiRequest(mContext) {
    /**
     * Holds the cities to relabel in MODE2; the same objects are changed and returned, so this
     * must be set before the response arrives.
     */
    private var cachedCities: List<Cities>? = null

    fun setCachedCities(cities: List<Cities>?) {
        cachedCities = cities
    }

    override fun parseResponse(response: JSONObject?) {
        val results = ArrayList<Cities>()
        try {
            if (response != null && response.has("localList")) {
                // Only the first localList entry is read, and its prefectureList feeds both modes.
                val parentArray = JsonHelper.optArray(JsonHelper.optArray(response, "localList").getJSONObject(0), "prefectureList")
                if (nearByApiMode == DisplayMode.MODE2) {
                    if (!ConditionJsonParser.isNullOrEmptyList(cachedCities)) {
                        for (i in 0 until parentArray.length()) {
                            val jsonObject = parentArray.getJSONObject(i)
                            val childList = JsonHelper.toArray(jsonObject, "address5List");
                            if (childList != null) {
                                for (j in 0 until childList.length()) {
                                    val childJson = childList.getJSONObject(j)
                                    val id = JsonHelper.getStringOrEmpty(childJson, "address5Code");
                                    // The first cached city whose code equals address5Code gets
                                    // its name replaced; unmatched cities keep their old name.
                                    for (city in cachedCities!!) {
                                        if (StringUtils.isSame(city.code, id)) {
                                            city.name = JsonHelper.getStringOrEmpty(childJson, "address5Name")
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs even when no names matched. If cachedCities is null, the !! throws, the
                    // catch absorbs it and onResult gets an empty list.
                    results.addAll(cachedCities!!)
                } else if (nearByApiMode == null || nearByApiMode == DisplayMode.MODE1) {
                    // Only the first prefecture's first address5List entry is used, and its
                    // nearByAddress5List supplies the cities.
                    val cityGroup = JsonHelper.optArray(parentArray.getJSONObject(0), "address5List")
                    val citiesArray = JsonHelper.optArray(cityGroup.getJSONObject(0), "nearByAddress5List")
                    var previousPref = ""
                    for (i in 0 until citiesArray.length()) {
                        val childJson = citiesArray.getJSONObject(i)
                        // Entries lacking either key are skipped without updating previousPref.
                        if (!childJson.has("address5Code") || !childJson.has("address5NameShort")) continue;
                        val cities = Cities()
                        cities.code = childJson.getString("address5Code")
                        cities.name = childJson.getString("address5NameShort")
                        val currentPref = childJson.getString("address5Code").substring(0, 2)
                        // isPref marks the first city of each run sharing a two-character code
                        // prefix: codes 13101, 13102, 14101 give true, false, true. A code shorter
                        // than two characters throws above, so onResult gets only the cities
                        // already added.
                        cities.isPref = currentPref != previousPref
                        results.add(cities)
                        previousPref = childJson.getString("address5Code").substring(0, 2)
                    }
                }
            }
        } catch (ignored: Exception) {
        }
        listener.onResult(results)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result)
    }

    fun requestCities(category: EstateCategory?, geo: List<String>) {
        val params: MutableMap<String, String> = HashMap()
        val apiEndpoint = ApiUrls.MASTER_API_URL.resolve()
        params["url"] = apiEndpoint.url
        params["appid"] = apiEndpoint.appId
        // Codes are joined with commas, so ["13101", "13102"] becomes "13101,13102".
        val codes = TextUtils.join(",", geo)
        params["a5c"] = codes
        params["excludeA3"] = "1"
        params["excludeA4"] = "1"
        params["results"] = "20"
        // Any category other than NEW_APARTMENT or RENTAL, including null, uses buy_entrytool.
        params["type"] = when (category) {
            EstateCategory.NEW_APARTMENT -> "new_api"
            EstateCategory.RENTAL -> "rent_api"
            else -> "buy_entrytool"
        }

        if (nearByApiMode == DisplayMode.MODE2) {
            params["layer"] = "4"
            params["level"] = "smr"
        }
        createJsonObjectRequest(params)
    }

    override fun getApiName(): String {
        return NearByApiService::class.java.simpleName
    }
}
