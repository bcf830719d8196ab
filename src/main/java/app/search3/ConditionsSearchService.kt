/*
 * Builds the query for a listing search, sends it as a JSON request and turns the response into a
 * string map plus a total count for the callback. requestSearch fills the caller's urlParameters
 * in order: count parameters, category flags, the criteria from ApiParamBuilder, then an optional
 * min_all_time. It then calls createJsonObjectRequest. The reply comes back through parseResponse
 * and failures through handleError. Both the request and the parse read the category from
 * intentManager, so the category should stay the same until the reply arrives.
 */
package app.search3

import android.content.Context
import app.alert.json.MansionParser
import app.alert.json.PropertyJsonParser
import app.alert.json.TransitJsonParser
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.listing.ResultCallback3
import app.listing2.OazaValueObject
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import org.json.JSONException
import org.json.JSONObject

/**
 * 一覧の検索.
 */
class ConditionsSearchService(context: Context, private var mListener: ResultCallback3<MutableMap<String, String>>) : ApiRequest(context) {
    init {
        // The callback type is fixed at construction, before requestSearch can issue any request.
        callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD
    }

    override fun getApiName(): String {
        return ConditionsSearchService::class.java.simpleName
    }

    @Throws(InterruptedException::class, JSONException::class)
    override fun parseResponse(json: JSONObject?) {
        val results = HashMap<String, String>()
        //検索結果件数の取得
        val kind = intentManager?.articleKind?.code
        // The total is read for every category, rental included, even when no parameters are
        // parsed below.
        val totalNumber = TransitJsonParser.parseTotalResults(json, ApiType.fromKind(kind))
        when(intentManager?.articleKind?.code) {
            EstateCategory.NEW_APARTMENT.type -> {
                // A null response is replaced with an empty object, so the parser always receives
                // a non-null JSONObject.
                results.putAll(MansionParser.parseSearchResult(json ?: JSONObject()).params)
            }
            // For rental nothing is added, so the listener gets an empty map together with the
            // total count.
            EstateCategory.RENTAL.type -> {}
            else -> {
                results.putAll(PropertyJsonParser.parseSearchResult(json ?: JSONObject()).params)
            }
        }

        // The raw JSON is passed along as well, so the listener can read fields that the parsers
        // do not extract.
        mListener.onSuccess(results, totalNumber, json)
    }

    fun requestSearch(
        tmpLstCities: MutableList<Cities>,
        tmpLstOazas: MutableList<OazaValueObject>,
        tmpLstLineStations: MutableList<LineStations>,
        otherCriteria: OtherCriteria,
        lstConditions: MutableList<String>,
        tmpKeyword: String,
        isShopSearch: Boolean,
        urlParameters: MutableMap<String, String>,
        isMinAllChk: Boolean = false
    ) {
        val kind = intentManager?.articleKind?.code
        ApiParamBuilder.putCountApiParams(urlParameters, ApiType.fromKind(kind), "po")  //件数用のパラメータ
        // Only categories other than new apartment and rental get the gr_flg and ag_flg service
        // flags.
        when(intentManager?.articleKind?.code) {
            EstateCategory.NEW_APARTMENT.type -> {}
            EstateCategory.RENTAL.type -> {}
            else -> {
                //検索サービスの指定(全種類)
                urlParameters["gr_flg"] = "1"
                urlParameters["ag_flg"] = "1"
            }
        }

        ApiParamBuilder.buildSearchParams(
                tmpLstCities,
                tmpLstOazas,
                tmpLstLineStations,
                otherCriteria,
                lstConditions,
                tmpKeyword,
                urlParameters,
                context,
                isShopSearch,
                isMinAllChk,
                intentManager?.articleKind?.code
        )

        // This runs after buildSearchParams, so it replaces any min_all_time value that call may
        // have written.
        if (otherCriteria.isMinAllFlg) {
            //MIN_ALL_TIME
            urlParameters["min_all_time"] = otherCriteria.minStTime ?: "99"    //選択したい駅 〇～〇 駅:〇分以内 が選択されていない場合
        }

        // The map sent is the caller's own map, changed in place by every step above.
        createJsonObjectRequest(urlParameters)
    }

    override fun handleError(resultCode: OkHttpCommonManager.Result?) {
        mListener.onError(resultCode)
    }
}
