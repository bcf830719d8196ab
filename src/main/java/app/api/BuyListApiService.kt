/*
 * Builds query-parameter maps for a property search API for buying, sends each one through the
 * inherited createJsonObjectRequest, and passes the results or errors to the ResultCallback3
 * listener. executeSearch covers paged list searches, and the seller and broker lookups, chosen by
 * FindType. requestDetailSearch builds searches from a single PropertyListing, using
 * putSearchParams, putPriceRange and offsetPrice to turn the listing's fields into conditions.
 * Both methods end by adding url, appid and ".src" from ApiUrls, except the HISTORY_RECOMMEND
 * path, which sends its request early without ".src". A successful reply comes back through
 * parseResponse, and a failure comes back through handleError.
 */
package app.api

import android.content.Context
import android.text.TextUtils
import app.endpoints.ApiType
import app.endpoints.ApiEndpoint
import app.endpoints.ApiUrls
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.alert.json.PropertyJsonParser
import app.alert.json.TransitJsonParser
import app.listing.ResultCallback3
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import app.search4.AppConfig
import app.util2.ApiParamBuilder
import app.util2.SearchConditionUtil
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

/**
 * 買う向けの物件リスト検索APIクラス
 */
class BuyListApiService(context: Context, private val listener: ResultCallback3<List<SearchResultItem>>
) : ApiRequest(context) {

    /**
     * Selects the parameter set to build. executeSearch has branches for NORMAL, AG, GR, PR, BID,
     * ID, SELLER and BROKER, and sends any other value with only start, results and the shared URL
     * keys. requestDetailSearch has branches for CHARACTERISTIC, DETAILS_RECOMMEND,
     * STRUCTURE_RECOMMEND and HISTORY_RECOMMEND, and treats the rest the same way.
     */
    enum class FindType {
        NORMAL,

        AG,

        GR,

        PR,

        BID,

        ID,

        CHARACTERISTIC,

        DETAILS_RECOMMEND,

        STRUCTURE_RECOMMEND,

        HISTORY_RECOMMEND,

        SELLER,

        BROKER
    }


    /**
     * Returns the simple class name, "BuyListApiService".
     */
    override fun getApiName(): String {
        return BuyListApiService::class.java.simpleName
    }

    /**
     * Counts the total with the USED_API parser type and copies the parsed items into a mutable
     * list. The raw json is also passed on, so the listener can read other fields.
     */
    override fun parseResponse(json: JSONObject?) {
        val totalResult = TransitJsonParser.parseTotalResults(json, ApiType.USED_API)
        val itemList = PropertyJsonParser.parseProperties(json).toMutableList()
        listener.onSuccess(itemList, totalResult, json)
    }

    /**
     * offset is zero-based and start is one-based, so offset 0 sends start "1" and offset 15 sends
     * start "16". Each page has 15 results unless a branch below overwrites results or start.
     */
    fun executeSearch(offset: Int = 0, findType: BuyListApiService.FindType = FindType.NORMAL,
                      additionalParams: List<String>? = null,
                      pfFlag: Boolean = false) {
        val queryMap = HashMap<String, String>()
        var startIndex = offset + 1
        queryMap.put("results", "15")
        queryMap.put("start", startIndex.toString())


        when (findType) {
            FindType.NORMAL -> {
                queryMap.put("data", "dtl")
                // キーワード条件
                ApiParamBuilder.addKeywordSearchParams(queryMap, context)
                // 物件を絞り込むための条件
                try {
                    // A JSONException is swallowed, so the search is still sent with whatever
                    // conditions were added before the failure.
                    ApiParamBuilder.addBuildingConditions(queryMap, context, true)
                } catch (ignore: JSONException) {
                }

                // ソート
                val intentManager = context?.applicationContext as? IntentManager
                val otherCriteria = intentManager?.otherCriteria
                val tmpMyConditionArea = otherCriteria?.tmpMyConditionArea
                // A sort parameter is added only when the stored condition area lacks a "sort"
                // key, and it is also added when that area is null.
                val sortParamExists = tmpMyConditionArea != null && tmpMyConditionArea.containsKey("sort")
                if (!sortParamExists) {
                    val searchModeCode = StringUtils.toIntOrDefault(intentManager?.searchMode)
                    SearchConditionUtil.putSortParam(context, queryMap,
                            intentManager?.articleKind,
                            intentManager?.searchKind,
                            searchModeCode)
                }

            }
            FindType.AG -> {
                // Same as NORMAL except for ag_flg=1 and data=group.
                queryMap.put("ag_flg", "1")
                queryMap.put("data", "group")

                // キーワード条件
                ApiParamBuilder.addKeywordSearchParams(queryMap, context)

                try {
                    ApiParamBuilder.addBuildingConditions(queryMap, context, true)
                } catch (ignore: JSONException) {
                }

                val intentManager = context?.applicationContext as? IntentManager
                val otherCriteria = intentManager?.otherCriteria
                val tmpMyConditionArea = otherCriteria?.tmpMyConditionArea
                val sortParamExists = tmpMyConditionArea != null && tmpMyConditionArea.containsKey("sort")
                if (!sortParamExists) {
                    val searchModeCode = StringUtils.toIntOrDefault(intentManager?.searchMode)
                    SearchConditionUtil.putSortParam(context, queryMap,
                            intentManager?.articleKind,
                            intentManager?.searchKind,
                            searchModeCode)
                }

            }
            FindType.GR -> {
                // Like AG but also sets gr_flg=1, and passes pfFlag to both the keyword and the
                // building-condition builders.
                queryMap.put("gr_flg", "1")
                queryMap.put("ag_flg", "1")
                queryMap.put("data", "group")

                // キーワード条件
                ApiParamBuilder.addKeywordSearchParams(queryMap, context, null, null, "", pfFlag)

                try {
                    ApiParamBuilder.addBuildingConditions(queryMap, context, true, pfFlag)
                } catch (ignore: JSONException) {
                }

                val intentManager = context?.applicationContext as? IntentManager
                val otherCriteria = intentManager?.otherCriteria
                val tmpMyConditionArea = otherCriteria?.tmpMyConditionArea
                val sortParamExists = tmpMyConditionArea != null && tmpMyConditionArea.containsKey("sort")
                if (!sortParamExists) {
                    val searchModeCode = StringUtils.toIntOrDefault(intentManager?.searchMode)
                    SearchConditionUtil.putSortParam(context, queryMap,
                            intentManager?.articleKind,
                            intentManager?.searchKind,
                            searchModeCode)
                }

            }
            // Ignores offset: start is forced back to "1" and results to "4". No keyword or sort
            // parameters are added.
            FindType.PR -> {
                queryMap.put("data", "dtl")
                queryMap.put("start", "1")
                queryMap.put("results", "4")
                val now = Calendar.getInstance()
                // Milliseconds since the epoch are divided by 1000 and floored, so the seed
                // changes once per second and repeated calls within a second get the same
                // ordering.
                val randomSeed = Math.floor(now.time.time / 1000.0)
                queryMap.put("randseed", StringUtils.toSeedString(randomSeed))

                // The rl list is joined with spaces only when it has entries, for example
                // ["a","b"] becomes "a b". Otherwise rl_dtl is left out.
                val rlDtlCount: Int = intentManager?.otherCriteria?.rl?.size ?: 0
                if (rlDtlCount > 0) {
                    queryMap.put("rl_dtl", TextUtils.join(" ",
                            intentManager?.otherCriteria?.rl!!))
                }
                try {
                    ApiParamBuilder.addBuildingConditions(queryMap, context, true)
                } catch (ignore: JSONException) {
                }

                // Sends "0 1" when isRlUndFlg is true, and "0" otherwise, including when the
                // criteria are null.
                val uiturn = if (intentManager?.otherCriteria?.isRlUndFlg == true) {
                    "0 1"
                } else {
                    "0"
                }
                queryMap.put("rl_und_flg", uiturn)

                val type = EstateType
                        .findByCode(intentManager?.articleKind?.code)
                // A group condition is added only when the article kind maps to
                // EstateType.NEW_HOUSE.
                if (type === EstateType.NEW_HOUSE) {
                    queryMap.put("group", ApiParamBuilder.getGroupWithCond())
                }

                // 対象の検索条件のキーに "featured_" を付け替える
                val cloneParams = HashMap<String, String>(queryMap)
                // Iterates over a copy so that keys can be removed from and added to queryMap
                // inside the loop. Only geo, pf, st and ln are renamed with the "featured_"
                // prefix, for example "geo" becomes "featured_geo". Every other key is left as it
                // is.
                for (entry in cloneParams.entries) {
                    val newKey = "featured_" + entry.key
                    when (entry.key) {
                        "geo", "pf", "st", "ln" -> {
                            queryMap.remove(entry.key)
                            var paramValue = entry.value
                            // For st, each space-separated station code is looked up in
                            // lineStations, and each match becomes lineCode_stationCode. If "S1"
                            // is found on lines L1 and L2, it yields "L1_S1 L2_S1". With no
                            // matches or no stations, the original value is kept.
                            if ("st" == entry.key) {
                                val stationList = ArrayList<String>()
                                val searchStations = intentManager?.lineStations
                                if (!searchStations.isNullOrEmpty()) {
                                    val paramStList = entry.value.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    paramStList
                                            .forEach { stationCode ->
                                                val stations = searchStations.filter { it.station != null && StringUtils.isEqualTo(stationCode,
                                                        it.station!!.code) }
                                                stations.forEach { stationList.add(it.line!!.code + "_" + it.station!!.code) }
                                            }
                                }

                                if (stationList.size > 0) {
                                    paramValue = TextUtils.join(" ", stationList)
                                }
                            }
                            queryMap.put(newKey, paramValue)
                        }
                    }
                }
            }
            FindType.BID -> {
                // Runs only when ids are given. results is set to the id count so that all of them
                // come back in one page, for example three ids give results "3". A null list sends
                // only the default start/results and URL keys.
                if (additionalParams != null) {
                    queryMap.put("ag_flg_ignore", "1")
                    queryMap.put("results", additionalParams.size.toString())
                    val strNumbers = TextUtils.join(" ", additionalParams)
                    queryMap.put("bid", strNumbers)
                    queryMap.put("data", "dtl")
                }
            }
            FindType.ID -> {
                // Same as BID, but the space-joined values go under "id" instead of "bid".
                if (additionalParams != null) {
                    queryMap.put("ag_flg_ignore", "1")
                    queryMap.put("results", additionalParams.size.toString())
                    val strNumbers = TextUtils.join(" ", additionalParams)
                    queryMap.put("id", strNumbers)
                    queryMap.put("data", "dtl")
                }
            }
            // Fixed values are put after addBuildingConditions, so they replace any same-named
            // keys it set. The group depends on the article kind: NEW_HOUSE gives "31", LAND gives
            // "32", and any other kind gives an empty string.
            FindType.SELLER -> {
                try {
                    ApiParamBuilder.addBuildingConditions(queryMap, context, true)
                } catch (ignore: JSONException) {
                }
                queryMap.put("data", "dtl")
                queryMap.put("results", "1")
                queryMap.put("po", "Z0905")
                val typeCode = intentManager?.articleKind?.code
                if (typeCode == EstateCategory.NEW_HOUSE.type) {
                    queryMap.put("group", "31")
                } else if (typeCode == EstateCategory.LAND.type) {
                    queryMap.put("group", "32")
                } else {
                    queryMap.put("group", "")
                }
            }
            // Uses price/area and default conditions instead of building conditions. The group is
            // chosen by the article kind: NEW_HOUSE gives "33", LAND gives "34 35", USED_HOUSE
            // gives "37", USED_APARTMENT gives "36", and anything else gives an empty string.
            FindType.BROKER -> {
                ApiParamBuilder.addPriceAndAreaParams(queryMap, context)
                try {
                    ApiParamBuilder.addDefaultConditions(queryMap, context)
                } catch (ignore: JSONException) {
                }
                queryMap.put("data", "dtl")
                queryMap.put("results", "1")
                queryMap.put("po", "Z0905")
                val typeCode = intentManager?.articleKind?.code
                if (typeCode == EstateCategory.NEW_HOUSE.type) {
                    queryMap.put("group", "33")
                } else if (typeCode == EstateCategory.LAND.type) {
                    queryMap.put("group", "34 35")
                } else if (typeCode == EstateCategory.USED_HOUSE.type) {
                    queryMap.put("group", "37")
                } else if (typeCode == EstateCategory.USED_APARTMENT.type) {
                    queryMap.put("group", "36")
                } else {
                    queryMap.put("group", "")
                }
            }
            else -> {
            }
        }

        // The URL and app id are added after the branch, so they apply to every find type and
        // replace any same-named keys set earlier.
        val buyApiUrl = ApiUrls.resolve(ApiUrls.BUY_BUILD_API_URL)
        queryMap.put("url", buyApiUrl.url)
        queryMap.put("appid", buyApiUrl.appId)
        queryMap.put(".src", "rest_app_android")
        createJsonObjectRequest(queryMap)
    }

    /**
     * start is always "1". The three listing-based branches hide error display by setting
     * showErrorType to NOT_SHOW, then fill their conditions through putSearchParams.
     */
    fun requestDetailSearch(findType: FindType, listing: PropertyListing) {

        val apiUrl: ApiEndpoint
        val queryMap = HashMap<String, String>()
        queryMap.put("start", "1")

        when (findType) {
            FindType.CHARACTERISTIC -> {
                showErrorType = ApiRequest.ShowErrorType.NOT_SHOW
                apiUrl = ApiUrls.resolve(ApiUrls.BUY_BUILD_API_URL)
                // Asks for one more result than the favorites limit, for example a limit of 50
                // sends "51".
                queryMap.put("results", (AppConfig.getMaxFavorites() + 1).toString())
                queryMap.put("data", "dtl")
                putSearchParams(findType, listing, queryMap)

            }
            FindType.DETAILS_RECOMMEND -> {
                showErrorType = ApiRequest.ShowErrorType.NOT_SHOW
                apiUrl = ApiUrls.resolve(ApiUrls.BUY_BUILD_API_URL)
                // Requests a fixed 11 results.
                queryMap.put("results", "11")
                queryMap.put("data", "dtl")
                putSearchParams(findType, listing, queryMap)

            }
            FindType.STRUCTURE_RECOMMEND -> {
                showErrorType = ApiRequest.ShowErrorType.NOT_SHOW
                apiUrl = ApiUrls.resolve(ApiUrls.BUY_BUILD_API_URL)
                // Asks for one more result than the history limit.
                queryMap.put("results", (AppConfig.getMaxHistory() + 1).toString())
                queryMap.put("data", "dtl")
                putSearchParams(findType, listing, queryMap)

            }
            FindType.HISTORY_RECOMMEND -> {
                // Uses a different endpoint and builds its own URL keys.
                apiUrl = ApiUrls.resolve(ApiUrls.BUY_BUILD_PROMENADE_API_URL)
                showErrorType = ApiRequest.ShowErrorType.NOT_SHOW
                queryMap.put("data", "dtl")
                queryMap.put("url", apiUrl.url)
                queryMap.put("appid", apiUrl.appId)
                queryMap.put("results", "5")
                // A listing with typeCode "2" is queried by agid. Every other listing is queried
                // by building id.
                if (StringUtils.isEqualTo(listing.typeCode, "2")) {
                    queryMap.put("agid", listing.agid)
                } else {
                    queryMap.put("bid", listing.buildingId)
                }
                createJsonObjectRequest(queryMap)
                // Returns here so the shared tail does not run: no ".src" is added and the request
                // is not created a second time.
                return
            }
            else -> {
                // Other find types send only start=1 plus the shared URL keys, and showErrorType
                // is left unchanged.
                apiUrl = ApiUrls.resolve(ApiUrls.BUY_BUILD_API_URL)
            }
        }
        queryMap.put("url", apiUrl.url)
        queryMap.put("appid", apiUrl.appId)
        queryMap.put(".src", "rest_app_android")
        createJsonObjectRequest(queryMap)
    }


    /**
     * Callers pass true for p_from to move the lower bound down by 10,000,000, and false for p_to
     * to move the upper bound up. "25000000" with true gives "15000000". "8000000" with true is
     * clamped to "0". "8000000" with false gives "18000000".
     */
    private fun offsetPrice(price: String, highFlag: Boolean): String {
        if (highFlag && Integer.parseInt(price) <= 10000000) {
            return "0"
        } else {
            val priceNumber = Integer.parseInt(price)
            return (priceNumber + (if (highFlag) -10000000 else 10000000)).toString()
        }
    }

    /**
     * Does nothing for empty or non-digit input. A price below 10,000,000 sets only
     * p_to=10,000,000, and a price above 100,000,000 sets only p_from=100,000,000. Prices between
     * them, both bounds included, get a range of plus and minus 5,000,000, for example 30,000,000
     * gives 25,000,000 to 35,000,000.
     */
    private fun putPriceRange(queryMap: HashMap<String, String>, price: String) {
        if (!TextUtils.isEmpty(price) && TextUtils.isDigitsOnly(price)) {
            val priceNumber = Integer.parseInt(price)
            if (priceNumber < 10000000) {
                queryMap.put("p_to", "10000000")
            } else if (100000000 < priceNumber) {
                queryMap.put("p_from", "100000000")
            } else {
                val lowVal = (priceNumber - 5000000).toString()
                val highVal = (priceNumber + 5000000).toString()
                queryMap.put("p_from", lowVal)
                queryMap.put("p_to", highVal)
            }
        }
    }

    private fun putSearchParams(findType: FindType, listing: PropertyListing,
                                queryMap: HashMap<String, String>) {
        when (findType) {
            FindType.DETAILS_RECOMMEND -> {
                // geo and rl are copied only when valid. The price range is centred on priceFrom,
                // and a per-second random seed is added along with business sorting.
                if (StringUtils.isValid(listing.geo)) {
                    queryMap.put("geo", listing.geo)
                }
                if (StringUtils.isValid(listing.rl)) {
                    queryMap.put("rl", listing.rl)
                }
                putPriceRange(queryMap, listing.priceFrom)
                queryMap.put("ag_flg", "0")
                val now = Calendar.getInstance()
                val randomSeed = Math.floor(now.time.time / 1000.0)
                queryMap.put("randseed", StringUtils.toSeedString(randomSeed))
                queryMap.put("business_sort_flg", "1")
                if (StringUtils.isValid(listing.typeCode)) {
                    // typeCodes "3" and "6" are sent as a group instead of bk. groupCode "32" or
                    // "34" gives the comma-joined "32,34", and any other groupCode gives "35".
                    if (StringUtils.isEqualTo(listing.typeCode, "3") || StringUtils.isEqualTo(listing.typeCode, "6")) {
                        if (StringUtils.isEqualTo(listing.groupCode, "32") || StringUtils.isEqualTo(listing.groupCode, "34")) {
                            queryMap.put("group", "32,34")
                        } else {
                            queryMap.put("group", "35")
                        }
                    } else {
                        queryMap.put("bk", listing.typeCode)
                    }
                }
            }
            FindType.STRUCTURE_RECOMMEND -> {
                // Narrows the search to the listing's group id, with ag_flg set to "1".
                if (StringUtils.isValid(listing.groupId)) {
                    queryMap.put("grid", listing.groupId)
                }
                queryMap.put("ag_flg", "1")
            }
            else -> {
                // Reached from requestDetailSearch only for CHARACTERISTIC. It copies bk, geo, rl
                // and st from the listing when each is valid.
                if (StringUtils.isValid(listing.typeCode)) {
                    queryMap.put("bk", listing.typeCode)
                }
                if (StringUtils.isValid(listing.geo)) {
                    queryMap.put("geo", listing.geo)
                }
                if (StringUtils.isValid(listing.rl)) {
                    queryMap.put("rl", listing.rl)
                }

                if (StringUtils.isValid(listing.station)) {
                    queryMap.put("st", listing.station)
                }

                // A price bound of "0" is treated as unset and skipped. Any other bound is widened
                // by 10,000,000 through offsetPrice.
                if (StringUtils.isValid(listing.priceFrom) && !StringUtils.isEqualTo(listing.priceFrom, "0")) {
                    queryMap.put("p_from", offsetPrice(listing.priceFrom, true))
                }
                if (StringUtils.isValid(listing.priceTo) && !StringUtils.isEqualTo(listing.priceTo, "0")) {
                    queryMap.put("p_to", offsetPrice(listing.priceTo, false))
                }
            }
        }
    }


    /**
     * Passes the result, which may be null, straight to the listener.
     */
    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result)
    }

}
