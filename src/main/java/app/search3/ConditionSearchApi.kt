/*
 * Turns a SearchCondition into query parameters for a property search and sends them as one JSON
 * request through the ApiRequest base class. search stores the caller's callback, buildParams
 * fills an ordered map step by step, and createJsonObjectRequest sends it. The base class then
 * calls parseResponse or handleError, and each wraps the outcome in a Result for the stored
 * callback. A later call to search replaces the callback, so only the latest caller is notified.
 */
package app.search3

import android.content.Context
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.SearchKindType
import app.listing2.SearchCondition
import app.listing2.labelsByApplicability
import app.util2.ApiParamBuilder
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

class ConditionSearchApi(context: Context) : ApiRequest(context) {

    /**
     * Set by search before the request goes out; null until then, so an early response would be
     * dropped.
     */
    private var callback: ((Result) -> Unit)? = null
    private val tag = TAG

    companion object {
        private val TAG = ConditionSearchApi::class.java.simpleName
    }

    override fun getApiName() = tag

    override fun parseResponse(json: JSONObject?) {
        callback?.invoke(Result(isSuccess = true, response = json))
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        callback?.invoke(Result(isSuccess = false, okHttpCommonManagerResult = result))
    }

    private fun buildParams(
        conditions: SearchCondition,
        contractCount: Boolean,
        isCrossBuySearch: Boolean
    ): Map<String, String> {
        // Insertion order is kept, and later assignments to the same key overwrite earlier ones,
        // including values copied from extraParams.
        val params = LinkedHashMap<String, String>()
        val apiType = ApiType.fromCode(conditions.articleKind.code)
        val estateCat = EstateCategory.fromCode(conditions.articleKind.code)
        val searchKindType = SearchKindType.fromCode(conditions.searchKind.code)

        ApiParamBuilder.putCountApiParams(params, apiType, "po")

        // For new-only or map searches the condition's extraParams are copied first, so the flags
        // set below win on any shared key.
        if (conditions.isNewOnly || searchKindType == SearchKindType.SEARCH_MAP) {
            params.putAll(conditions.extraParams)

            // Every category except the two apartment kinds gets ag_flg here; a used apartment
            // still gets it from the next block.
            if (estateCat != EstateCategory.NEW_APARTMENT && estateCat != EstateCategory.USED_APARTMENT) {
                params["ag_flg"] = "1"
            }

            if (estateCat == EstateCategory.RENTAL) {
                params["fld_add"] = "AddSmrData"
            }
        }

        val articleKindCode = conditions.articleKind.code
        val isUsedApartment = (articleKindCode == EstateCategory.USED_APARTMENT.code)

        // This runs for every search kind: a used apartment gets gr_flg and ag_flg, while land,
        // new houses and used houses get only ag_flg.
        if (isUsedApartment) {
            params["gr_flg"] = "1"
            params["ag_flg"] = "1"
        } else if (articleKindCode in listOf(
                EstateCategory.LAND.code,
                EstateCategory.NEW_HOUSE.code,
                EstateCategory.USED_HOUSE.code
            )
        ) {
            params["ag_flg"] = "1"
        }

        // The TotalResultsAvailable field is requested for every API type except NEW_API and
        // RENTAL_API.
        if (!(apiType == ApiType.NEW_API || apiType == ApiType.RENTAL_API)) {
            params["fld"] = "TotalResultsAvailable"
        }

        // その他パラメータ/検索条件まとめ
        ApiParamBuilder.putAllParams(
            conditions,
            conditions.articleKind.code,
            conditions.otherCriteria,
            ArrayList(conditions.conditions.labelsByApplicability(true)),
            params,
            hasSearchArea(conditions, searchKindType),
            isCrossBuySearch
        )

        // 契約キャンペーン
        if (contractCount) {
            // New apartments get cont_camp_flg; the other four sale kinds add Z0904 to po; rental
            // and any other kind get neither.
            when {
                StringUtils.isSame(conditions.articleKind.code, EstateCategory.NEW_APARTMENT.code) -> {
                    params["cont_camp_flg"] = "1"
                }

                listOf(
                    EstateCategory.USED_APARTMENT,
                    EstateCategory.USED_HOUSE,
                    EstateCategory.NEW_HOUSE,
                    EstateCategory.LAND
                ).any { StringUtils.isSame(conditions.articleKind.code, it.code) } -> {
                    // The contains test matches substrings. For example, po "A1" becomes "A1
                    // Z0904", a po that already holds Z0904 is left alone, and a missing po
                    // becomes "Z0904".
                    if (params.containsKey("po") &&
                        params["po"]?.contains("Z0904") == false
                    ) {
                        params["po"] += " Z0904"
                    } else if (!params.containsKey("po")) {
                        params["po"] = "Z0904"
                    }
                }
            }
        }

        return params
    }

    /**
     * True for sale-only conditions, for area and keyword searches, and for station searches only
     * when at least one city is set.
     */
    private fun hasSearchArea(
        conditions: SearchCondition,
        searchKindType: SearchKindType?,
    ) = conditions.isSaleOnly
            || searchKindType == SearchKindType.SEARCH_AREA
            || searchKindType == SearchKindType.SEARCH_KEYWORD
            || (searchKindType == SearchKindType.SEARCH_STATION && !conditions.cities.isNullOrEmpty())

    fun search(
        conditions: SearchCondition,
        isContractCamp: Boolean = false,
        callback: (Result) -> Unit,
        isCrossBuySearch: Boolean = false
    ) {
        // The callback is stored before the request starts, so the base class's response handlers
        // find it.
        this.callback = callback
        val params = buildParams(conditions, isContractCamp, isCrossBuySearch)
        createJsonObjectRequest(params)
    }

    /**
     * On success only response is set, and on failure only okHttpCommonManagerResult is set; the
     * other field stays null.
     */
    data class Result(
        val isSuccess: Boolean = false,
        val response: JSONObject? = null,
        val okHttpCommonManagerResult: OkHttpCommonManager.Result? = null
    )
}
