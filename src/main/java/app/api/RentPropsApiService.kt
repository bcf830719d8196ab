/*
 * Builds and sends a rental property search request, then hands the parsed results back through a
 * callback. execute fills a string parameter map with shared fields, then adds fields that depend
 * on the SearchType, then appends the endpoint URL and source tag, and passes the map to
 * createJsonObjectRequest from ApiRequest. Replies arrive in parseResponse, which turns them into
 * a list of OrderDraft and a total count for listener.onSuccess. Failures arrive in handleError
 * and go to listener.onError. putPropertyParams serves the listing-based search types by deriving
 * filters from one PropertyListing.
 */
package app.api

import app.util2.AppPrefs
import android.content.Context
import android.text.TextUtils
import app.alert.json.RentalParser
import app.alert.json.TransitJsonParser
import app.endpoints.ApiEndpoint
import app.endpoints.ApiUrls
import app.endpoints.ApiType
import app.listing.ResultCallback3
import app.listing2.OrderDraft
import app.listing2.PropertyListing
import app.search4.PropertyCodes
import app.util2.ApiParamBuilder
import app.util2.DateUtils
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

/**
 * The listener is stored in a field set by the init block, so the success path and the error path
 * both reach the same callback.
 */
open class RentPropsApiService (context: Context, listener: ResultCallback3<List<OrderDraft>>) : ApiRequest(context) {
    private var listener: ResultCallback3<List<OrderDraft>>
    /**
     * Adds filters derived from the given listing; a null listing adds nothing, not even the fixed
     * sort and grouping keys at the end.
     */
    private fun putPropertyParams(listing: PropertyListing?, params: HashMap<String, String>) {
        if (listing == null) return
        // 賃料に10000を足して10000単位に丸めた値を上限にする
        if (StringUtils.isNotEmpty(listing.rent) && StringUtils.isNumeric(listing.rent)) params.put("rent_to", (((StringUtils.toInt(listing.rent) + 10000) / 10000.0).roundToInt() * 10000).toString())
        // Age comes from a numeric buildingAge when one is present; otherwise it is computed from
        // builtDate, and any exception there, or a result not above zero, leaves age unset.
        if (StringUtils.isNotEmpty(listing.buildingAge) && StringUtils.isNumeric(listing.buildingAge)) params.put("age", StringUtils.normalizeNumber(listing.buildingAge)) else if (StringUtils.isNotEmpty(listing.builtDate)) {
            try {
                val age: String = DateUtils.calcAge(listing.builtDate)
                if (StringUtils.parseNumber(age) > 0) params.put("age", StringUtils.normalizeNumber(age))
            } catch (ignored: Exception) {
            }
        }
        if (StringUtils.isNotEmpty(listing.kind)) params.put("kind", listing.kind)
        if (!ConditionJsonParser.isNullOrEmptyList(listing.facilityCodes)) {
            // 候補のコードのうち物件が持つものを最大5つセットする
            val lstOp: MutableList<String?> = ArrayList<String?>()
            // The order of this candidate list decides which codes are kept when the listing holds
            // more than five of the seven; a listing with all seven gets pe, ws, fl, wm and bt,
            // and hb and sf are dropped.
            for (code in listOf("pe", "ws", "fl", "wm", "bt", "hb", "sf")) {
                if (listing.facilityCodes.contains(code)) {
                    lstOp.add(code)
                    if (lstOp.size >= 5) break
                }
            }
            if (!ConditionJsonParser.isNullOrEmptyList(lstOp)) {
                // カンマ区切りで指定する
                val otherCodes: String = TextUtils.join(",", lstOp)
                params.put("po", otherCodes)
            }
        }
        // The room layout must be a key of the map returned by getRoomCountCategories, because the
        // looked-up value is asserted non-null.
        if (StringUtils.isNotEmpty(listing.roomLayout)) params.put("rl", PropertyCodes.getRoomCountCategories().get(listing.roomLayout)!!)
        // Both coordinates must be non-empty; with only one of them no location filter is sent.
        if (StringUtils.isNotEmpty(listing.latitude) &&
                StringUtils.isNotEmpty(listing.longitude)) {
            // 緯度経度で検索を行う場合、検索半径と緯度経度を指定する
            params.put("latlon", listing.latitude + "," + listing.longitude)
            params.put("radius", "2")
        }
        if (StringUtils.isNotEmpty(listing.structureId)) {
            params.put("structure_id_ex", listing.structureId)
        }
        // These four keys are set last on every call with a non-null listing, so they replace any
        // sort or grouping values already in the map.
        params.put("sort", "disp_struct +center")
        params.put("structure_grp_flg", "true")
        params.put("prop_cnt", "1")
        params.put("group.sort", "PriceFrom asc")
    }

    enum class SearchType {
        NORMAL, MINI, CHARACTERISTIC, CHARACTERISTIC_STRUCTURE, RECOMMEND
    }

    override fun getApiName(): String {
        return RentPropsApiService::class.java.simpleName
    }

    /**
     * A null response is parsed for summaries as an empty object, and null entries from the parser
     * are dropped before the callback.
     */
    override fun parseResponse(response: JSONObject?) {
        val totalResults: Int = TransitJsonParser.parseTotalResults(response, ApiType.RENTAL_API)
        val orderDrafts: List<OrderDraft?> = RentalParser.parseSummaries(response ?: JSONObject())
        listener.onSuccess(orderDrafts.filterNotNull(), totalResults, response)
    }

    /**
     * offset is zero-based; listing is read only by the three listing-based types, and
     * CHARACTERISTIC_STRUCTURE requires it to be non-null.
     */
    fun execute(offset: Int = 0, findType: SearchType = SearchType.NORMAL, listing: PropertyListing? = null) {
        val apiEndpoint: ApiEndpoint = ApiUrls.RENT_PROPERTY_API_URL.resolve()
        val params: HashMap<String, String> = HashMap<String, String>()
        params.put("appid", apiEndpoint.appId)
        params.put("data", "dtl")
        params.put("user_num", AppPrefs.getUserNum(context!!))
        when (findType) {
            SearchType.NORMAL, SearchType.MINI -> {
                // The start index sent to the API is one-based, so offset 0 sends start 1 and
                // offset 15 sends start 16.
                params.put("start", (offset + 1).toString())
                params.put("structure_grp_flg", "true")
                // MINI asks for 30 results with prop_cnt 2, and NORMAL asks for 15 results with
                // prop_cnt 15.
                params.put("results", (if (findType == SearchType.MINI) 30 else 15).toString())
                params.put("prop_cnt", (if (findType == SearchType.MINI) "2" else "15"))
                try {
                    // A JSONException while adding building conditions is swallowed, so the
                    // request still goes out without those conditions.
                    ApiParamBuilder.addBuildingConditions(params, context, true);
                } catch (ignored: JSONException) {
                }
                ApiParamBuilder.addKeywordSearchParams(params, context);
                val intentManager: IntentManager? = context?.applicationContext as? IntentManager
                val criteria: OtherCriteria? = intentManager?.otherCriteria
                val areaMap: Map<String, String>? = criteria?.tmpMyConditionArea
                // True only when the application context is an IntentManager whose otherCriteria
                // holds a tmpMyConditionArea with a "sort" key; a null anywhere along that chain
                // gives false.
                val isCustomerSort: Boolean = !(intentManager == null || criteria == null || areaMap == null || !areaMap.containsKey("sort"))
                // 一時検索条件に並び順がない場合のみ並び順をセットする
                if (!isCustomerSort) SearchConditionUtil.putSortParam(context, params, this.intentManager?.articleKind, this.intentManager?.searchKind, StringUtils.toIntOrDefault(this.intentManager?.searchMode))
            }
            SearchType.CHARACTERISTIC -> {
                this.showErrorType = ApiRequest.ShowErrorType.NOT_SHOW
                params.put("results", "12")
                putPropertyParams(listing, params)
            }
            SearchType.RECOMMEND -> {
                this.showErrorType = ApiRequest.ShowErrorType.NOT_SHOW
                // Unlike CHARACTERISTIC, RECOMMEND also calls setRetry(false, 0).
                setRetry(false, 0)
                params.put("results", "10")
                putPropertyParams(listing, params)
            }
            SearchType.CHARACTERISTIC_STRUCTURE -> {
                this.showErrorType = ApiRequest.ShowErrorType.NOT_SHOW
                params.put("results", "1")
                params.put("structure_grp_flg", "true")
                params.put("prop_cnt", "10")
                // Searches within the listing's own structure and excludes the listing's own
                // property id, asking for one result with up to ten properties.
                params.put("structure_id", listing!!.structureId)
                params.put("property_id_ex", listing.propertyId)
            }
            else -> {}
        }
        // These are added after the branch, so every search type carries the URL and the source
        // tag.
        params.put("url", apiEndpoint.url)
        params.put(".src", "rest_app_android")
        createJsonObjectRequest(params)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result)
    }

    init {
        this.listener = listener
    }
}
