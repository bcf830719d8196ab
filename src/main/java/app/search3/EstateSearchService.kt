/*
 * Runs a property search for one API kind and reports the parsed rows to a GeoCoderCallback.
 * search and searchStructure each store the listener, fill the query map and call
 * createJsonObjectRequest. The overridden parseResponse and handleError hooks then report through
 * that stored listener, so one of the two search methods must run first. Parsing branches on
 * apiKind, and every branch turns rows into PropertyItem values.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.estate.ui.PropertyItem
import app.listing.GeoCoderCallback
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject
import app.alert.json.MansionParser
import app.alert.json.PropertyJsonParser
import app.alert.json.RentalParser
import app.alert.json.TransitJsonParser
import app.util2.EstateMapper
import app.util2.toEstateInfo
import app.listing2.SearchResultItem

/**
 * 地図上からの検索を実行する
 *
 * @property context コンテキスト
 * @property apiKind APIの種類
 * @property estateKindType 物件の種類
 */
class EstateSearchService(
    context: Context, private val apiKind: ApiType, private val estateKindType: EstateCategory
) : ApiRequest(context) {

    /**
     * Page size, sent as n for NEW_API and as results for every other kind; searchStructure
     * ignores it.
     */
    var resultCount: String = "10"
    /**
     * lateinit, so reading it in parseResponse or handleError before a search method has set it
     * throws.
     */
    lateinit var listener: GeoCoderCallback

    init {
        showErrorType = ShowErrorType.NOT_SHOW
        callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD
    }

    override fun getApiName(): String = EstateSearchService::class.java.simpleName

    override fun parseResponse(j: JSONObject?) {
        // A null body is treated as a failure, and no count is parsed.
        if (j == null) {
            listener.onFailure()
            return
        }
        val info: MutableList<PropertyItem> = ArrayList()
        when (apiKind) {
            ApiType.NEW_API -> {
                val items = ArrayList<SearchResultItem>()
                // NEW_API rows are first converted into SearchResultItem values and then mapped to
                // PropertyItem.
                EstateMapper.appendConverted(MansionParser.parseMansions(j), items)
                items.forEach {
                    info.add(EstateMapper.toEstateInfo(it, true))
                }
            }
            ApiType.RENTAL_API -> RentalParser.parseSummaries(j).forEach {
                info.add(it.build())
            }
            else -> PropertyJsonParser.parseProperties(j).forEach { row ->
                info.add(EstateMapper.toEstateInfo(row, true))
            }
        }
        // The total count is parsed separately from the same JSON, with apiKind passed along.
        listener.onSuccess(info, TransitJsonParser.parseTotalResults(j, apiKind))
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onFailure()
    }

    fun search(latlngMap: Map<String, String>, listener: GeoCoderCallback, urlParameters: HashMap<String, String>) {
        // The caller's map is modified in place; latlngMap entries go in first, so any later
        // assignment to the same key wins.
        this.listener = listener

        // 緯度経度
        urlParameters.putAll(latlngMap)

        // パラメータ調整
        ApiParamBuilder.putApiUrlParams(context, urlParameters, apiKind, "dtl")
        urlParameters["sort"] = "+center +price"
        ApiParamBuilder.addBuildingConditions(urlParameters, context, false)
        // Used apartments also get gr_flg; land and the two house kinds get only ag_flg, data and
        // bk; any other category adds none of these. bk joins the kind words with spaces, so [a,
        // b] becomes "a b".
        when (estateKindType) {
            EstateCategory.USED_APARTMENT -> {
                urlParameters["gr_flg"] = "1"
                urlParameters["ag_flg"] = "1"
                urlParameters["data"] = "group"
                urlParameters["bk"] = TextUtils.join(" ", estateKindType.kindWords)
            }
            EstateCategory.LAND, EstateCategory.USED_HOUSE, EstateCategory.NEW_HOUSE -> {
                urlParameters["ag_flg"] = "1"
                urlParameters["data"] = "group"
                urlParameters["bk"] = TextUtils.join(" ", estateKindType.kindWords)
            }
            else -> {}
        }

        // The page size key depends on the API kind.
        if (apiKind == ApiType.NEW_API) {
            urlParameters["n"] = resultCount;
        } else {
            urlParameters["results"] = resultCount;
        }

        // Make Request
        createJsonObjectRequest(urlParameters)
    }

    fun searchStructure(
        item: PropertyItem, urlParameters: MutableMap<String, String>, listener: GeoCoderCallback
    ) {
        this.listener = listener

        ApiParamBuilder.putApiUrlParams(context, urlParameters, apiKind, "dtl")
        urlParameters["sort"] = "+center +price"
        ApiParamBuilder.addBuildingConditions(urlParameters, context, false)

        // Structure search always sends prop_cnt=300 and results=1, whatever resultCount holds;
        // structure_id is added only when the item has one.
        urlParameters["prop_cnt"] = "300";
        if (item.structureId != null) {
            urlParameters["structure_id"] = item.structureId!!;
        }

        urlParameters["results"] = "1";

        // Make Request
        createJsonObjectRequest(urlParameters)
    }

}
