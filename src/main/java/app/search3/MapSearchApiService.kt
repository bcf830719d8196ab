/*
 * Runs a map-area property search and hands the parsed results to a listener. search checks the
 * area bound, takes the property category and API type from the application's IntentManager, fills
 * the request parameters through applyDetailParameters and sends them with
 * createJsonObjectRequest. The response reaches parseResponse, which passes it to deliverResults.
 * deliverResults picks its parser from apiType, so whatever value applyDetailParameters leaves
 * there decides how the result is read. usedMode must be set before search is called, because it
 * changes both the category and the parameter set.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.PropertyJsonParser
import app.alert.json.RentalParser
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.estate.ui.PropertyItem
import app.util2.ApiParamBuilder
import app.util2.EstateMapper
import app.util2.toEstateInfo
import inquiry.EstateMapPreview
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

class MapSearchApiService(context: Context) : ApiRequest(context) {
    /**
     * Set in search from the article kind. applyDetailParameters reads it to decide which grouping
     * flags to add.
     */
    private var propertyType: EstateCategory? = null
    /**
     * Set in search from the article kind, then overwritten with USED_API in used mode.
     * deliverResults chooses its parser from this value.
     */
    private var apiType: ApiType = ApiType.COMMON_API
    /**
     * Copies of the caller's parameters, taken in search before the detail parameters are written
     * into the caller's own map.
     */
    private var lastSearchParams: MutableMap<String, String> = HashMap()
    private var baseParams: MutableMap<String, String> = HashMap()

    /**
     * Receives the parsed list. While this is null, deliverResults parses nothing.
     */
    var resultListener: EstateMapPreview.EstateListCallback? = null

    /**
     * When true, search forces USED_APARTMENT and the request gets the fixed parameter set from
     * applyRentCriteria.
     */
    var usedMode: Boolean = false

    override fun getApiName(): String {
        return MapSearchApiService::class.java.simpleName
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
    }


    override fun parseResponse(json: JSONObject?) {
        deliverResults(json)
    }

    /**
     * Nothing is sent unless the map carries a lat_max bound other than the string 0.0. The check
     * compares text, so values such as 0 or 0.00 pass.
     */
    fun search(urlParameters: MutableMap<String, String>) {
        if (!urlParameters.containsKey("lat_max")) {
            return
        }
        if (urlParameters["lat_max"] == "0.0") {
            return
        }

        lastSearchParams = HashMap(urlParameters)
        baseParams = HashMap(urlParameters)

        propertyType =
            EstateCategory.findByKindWord((context?.applicationContext as IntentManager).articleKind?.code)

        // Overrides the category derived from the article kind, so used mode wins whatever kind is
        // stored.
        if (usedMode) {
            propertyType = EstateCategory.USED_APARTMENT
        }

        // articleKind must be set here, or the !! throws. The map itself, not the copies, goes
        // through applyDetailParameters, so the caller's map comes back holding the added keys.
        apiType = ApiType.fromKind((context?.applicationContext as IntentManager).articleKind?.code!!)
        createJsonObjectRequest(applyDetailParameters(urlParameters))
    }

    private fun deliverResults(json: JSONObject?) {
        json ?: return

        // Any apiType other than USED_API or RENTAL_API leaves the list empty, and the listener is
        // still called with that empty list.
        if (resultListener != null) {
            val list = ArrayList<PropertyItem>()

            when (apiType) {
                ApiType.USED_API -> {
                    val propertyEntries = PropertyJsonParser.parseProperties(json)
                    for (property in propertyEntries) {
                        list.add(EstateMapper.toEstateInfo(property, true))
                    }
                }

                ApiType.RENTAL_API -> {
                    val rentalSummaries = RentalParser.parseSummaries(json)
                    for (rental in rentalSummaries) {
                        list.add(rental.build())
                    }
                }

                else -> {
                }
            }

            resultListener?.onEstatesLoaded(list)
        }
    }



    /**
     * Fills urlParameters in place and returns the same map. In used mode, apiType is switched to
     * USED_API before the base parameters are added, and applyRentCriteria takes the place of the
     * sort and category flags below.
     */
    private fun applyDetailParameters(urlParameters: MutableMap<String, String>): MutableMap<String, String>  {
        if (usedMode) {
            apiType = ApiType.USED_API
            ApiParamBuilder.putApiUrlParams(context, urlParameters, apiType, "dtl")
            return  applyRentCriteria(urlParameters)
        }

        ApiParamBuilder.putApiUrlParams(context, urlParameters, apiType, "dtl")
        ApiParamBuilder.addGroupId(urlParameters, context)
        ApiParamBuilder.addKeywordSearchParams(urlParameters, context)

        urlParameters["sort"] = "+center +price"

        ApiParamBuilder.addGroupId(urlParameters, context)
        ApiParamBuilder.addKeywordSearchParams(urlParameters, context)

        // USED_APARTMENT also gets gr_flg. Land and house categories get only ag_flg and
        // data=group, and every other category gets neither.
        if (propertyType == EstateCategory.USED_APARTMENT) {
            urlParameters["gr_flg"] = "1"
            urlParameters["ag_flg"] = "1"
            urlParameters["data"] = "group"
        } else if (propertyType == EstateCategory.LAND
            || propertyType == EstateCategory.USED_HOUSE
            || propertyType == EstateCategory.NEW_HOUSE
        ) {
            urlParameters["ag_flg"] = "1"
            urlParameters["data"] = "group"
        }

        return urlParameters
    }

    /**
     * Writes the fixed flags first, then copies any non-empty values from otherCriteria. With no
     * criteria, only the fixed flags are set.
     */
    private fun applyRentCriteria(
        urlParameters: MutableMap<String, String>
    ): MutableMap<String, String> {
        urlParameters["bk"] = "4"
        urlParameters["gr_flg"] = "1"
        urlParameters["ag_flg"] = "1"
        urlParameters["data"] = "group"
        urlParameters["rent_flg"] = "0"

        val intentManager = this.intentManager
        // rentTo must parse as an integer; it is multiplied by 500, so 6 becomes p_to=3000.
        val criteria = intentManager?.otherCriteria ?: return urlParameters

        (criteria.rentTo ?: "").takeIf { it.isNotEmpty() }?.let { rentTo ->
            urlParameters["p_to"] = (rentTo.toInt() * 500).toString()
        }

        criteria.minStTime?.takeIf { it.isNotEmpty() }?.let {
            urlParameters["min_st_time"] = it
        }

        criteria.age?.takeIf { it.isNotEmpty() }?.let {
            urlParameters["age"] = it
        }

        // Each rl_dtl code is added at most once and in its own order, so rl [3, 2, 10] gives
        // rl_dtl "2 7". Values outside 1 to 14 are dropped, and if none match, rl_dtl is set to an
        // empty string.
        val selectedRlValues = criteria.rl ?: emptyList()
        if (selectedRlValues.isNotEmpty()) {
            // Collapse the selected rl codes into the coarser rl_dtl codes
            val mappedValues: MutableList<String> = ArrayList()

            if (selectedRlValues.contains("1")) {
                mappedValues.add("1")
            }
            if (selectedRlValues.contains("2") || selectedRlValues.contains("3")) {
                mappedValues.add("2")
            }
            if (selectedRlValues.contains("4")) {
                mappedValues.add("3")
            }
            if (selectedRlValues.contains("5") || selectedRlValues.contains("6")) {
                mappedValues.add("4")
            }
            if (selectedRlValues.contains("7")) {
                mappedValues.add("5")
            }
            if (selectedRlValues.contains("8") || selectedRlValues.contains("9")) {
                mappedValues.add("6")
            }
            if (selectedRlValues.contains("10")) {
                mappedValues.add("7")
            }
            if (selectedRlValues.contains("11") || selectedRlValues.contains("12")) {
                mappedValues.add("8")
            }
            if (selectedRlValues.contains("13") || selectedRlValues.contains("14")) {
                mappedValues.add("9")
            }

            urlParameters["rl_dtl"] = TextUtils.join(" ", mappedValues)
        }

        return urlParameters
    }
}
