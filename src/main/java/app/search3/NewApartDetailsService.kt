/*
 * Builds a detail query for a new-apartment PropertyDetail, sends it, and hands the parsed list to
 * an optional EstateDetailCallback together with this service. buildParams picks a parameter set
 * by findType. fetch builds that set and issues the request, and the overridden parseResponse
 * parses the reply with MansionParser. handleError is empty, so the callback hears nothing when a
 * request fails.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.MansionParser
import app.endpoints.ApiType
import app.endpoints.ListingCategory
import app.listing.EstateDetailCallback
import app.listing2.PropertyDetail
import app.search4.AppConfig
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject
import java.util.TreeSet

class NewApartDetailsService(
    context: Context,
    private val listener: EstateDetailCallback?,
    val estateDetailValueNewApartObject: PropertyDetail,
    private val isDetailsNewApart: Boolean,
    val findType: ListingCategory
) : ApiRequest(context) {
    override fun getApiName(): String =
        NewApartDetailsService::class.java.simpleName

    override fun parseResponse(j: JSONObject?) {
        // The JSON, null or not, goes straight to the parser; passing this lets the callback read
        // findType and the source detail.
        val parsedEstates = MansionParser.parseMansions(j)
        listener?.onDetailsLoaded(this, parsedEstates)
    }

    fun buildParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        // A category outside the four handled ones returns an empty map, with no API parameters
        // added.
        when (findType) {
            ListingCategory.NEW_APART -> {
                ApiParamBuilder.putApiUrlParams(context, params, ApiType.NEW_API, "dtl")
                if (estateDetailValueNewApartObject.memo.isNotEmpty()) {
                    params["geo"] = estateDetailValueNewApartObject.memo
                }
                if (isDetailsNewApart) {
                    // Detail mode asks for one more than the history limit, so a limit of 20 sends
                    // n=21.
                    params["n"] = "${AppConfig.getMaxHistory() + 1}"
                    if (estateDetailValueNewApartObject.caption.isNotEmpty()) {
                        params["st"] = estateDetailValueNewApartObject.caption
                    }
                    // The TreeSet sorts and de-duplicates directions across all floors: floors
                    // with "S,E" and "E,W" give rl="E S W".
                    val set = TreeSet<String>()
                    // Add all rooms from the floor list
                    estateDetailValueNewApartObject.floors.forEach { rm ->
                        if (!TextUtils.isEmpty(rm.direction)) {
                            // dropLastWhile strips the empty pieces left by trailing commas, so
                            // "S,E," yields only S and E.
                            rm.direction.split(",").dropLastWhile { it.isEmpty() }
                                .apply {if (isNotEmpty()) set.addAll(this)}
                        }
                    }
                    if (set.isNotEmpty()) {
                        params["rl"] = TextUtils.join(" ", set)
                    }
                    if (estateDetailValueNewApartObject.summaryText.isNotEmpty()) {
                        params["p_from"] = estateDetailValueNewApartObject.summaryText
                    }
                    if (estateDetailValueNewApartObject.headline.isNotEmpty()) {
                        params["p_to"] = estateDetailValueNewApartObject.headline
                    }
                } else {
                    // List mode uses the limit itself, with no extra slot, and adds info_new_flg.
                    params["n"] = "${
                        AppConfig.getMaxHistory()
                    }"
                    params["info_new_flg"] = "1"
                }
            }

            ListingCategory.NEW_APART_SAKIDORI -> {
                ApiParamBuilder.putApiUrlParams(context, params, ApiType.NEW_API, "dtl")
                // Here subtitle, station and city are sent without emptiness checks.
                params["del_bid"] = estateDetailValueNewApartObject.subtitle
                params["n"] = "10"
                params["tid"] = "37"
                params["theme_flg"] = "3"
                // memo must have at least two characters, otherwise substring throws.
                params["pf"] = estateDetailValueNewApartObject.memo.substring(0, 2)
                params["lat"] = estateDetailValueNewApartObject.station
                params["lon"] = estateDetailValueNewApartObject.city
                params["radius"] = "200"
                params["sort"] = "center"
            }

            // Both nearby variants request five rows with p_und_flg; the LATLON variant uses
            // station and city as coordinates within radius 5, and the GEO variant uses memo
            // instead.
            ListingCategory.NEW_APART_NEARBY_LATLON -> {
                ApiParamBuilder.putApiUrlParams(context, params, ApiType.NEW_API, "dtl")
                params["p_und_flg"] = "1"
                params["lat"] = estateDetailValueNewApartObject.station
                params["lon"] = estateDetailValueNewApartObject.city
                params["data"] = "dtl"
                params["radius"] = "5"
                params["sort"] = "center"
                params["n"] = "5"
            }

            ListingCategory.NEW_APART_NEARBY_GEO -> {
                ApiParamBuilder.putApiUrlParams(context, params, ApiType.NEW_API, "dtl")
                params["p_und_flg"] = "1"
                params["data"] = "dtl"
                params["geo"] = estateDetailValueNewApartObject.memo
                params["n"] = "5"
            }

            else -> {}
        }
        return params
    }

    fun fetch() {
        // Parameters are rebuilt on every call, so edits to the detail object before fetch are
        // picked up.
        val params = buildParams()
        createJsonObjectRequest(params)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
    }

}
