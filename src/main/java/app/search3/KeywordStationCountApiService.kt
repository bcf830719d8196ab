/*
 * Counts listings for one station within a fixed estate category. load(stationCode) builds the
 * query and sends it, and parseResponse reads the total for the category's ApiType and reports it
 * through onCount. The category passed at construction decides both which ApiType the parameters
 * target and how the total is parsed, so request and parsing stay in step.
 */
package app.search3

import android.content.Context
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import app.alert.json.TransitJsonParser
import listeners.StationCountListener
import org.json.JSONObject
import app.util2.ApiParamBuilder
import app.util2.StringUtils

class KeywordStationCountApiService(
    context: Context,
    private val estateKindType: EstateCategory, mListener: StationCountListener
) : ApiRequest(context) {

    /**
     * When it holds entries, buildParams copies it in first, and every later put overrides the
     * copied values.
     */
    private var cachedParams: Map<String, String>? = null
    private val listener: StationCountListener = mListener

    override fun getApiName(): String {
        return KeywordStationCountApiService::class.java.simpleName
    }

    override fun parseResponse(jsonResponse: JSONObject?) {
        val apiType: ApiType = ApiType.fromKind(estateKindType.type)
        val totalResult: Int = TransitJsonParser.parseTotalResults(jsonResponse, apiType)
        listener.onCount(totalResult)
    }

    fun buildParams(stationCode: String): Map<String, String> {
        val apiType: ApiType = ApiType.fromKind(estateKindType.type)
        val params: MutableMap<String, String> = HashMap<String, String>()
        val cachedParams: Map<String, String>? = this.cachedParams
        if (cachedParams != null && (cachedParams.isEmpty() == false)) {
            params.putAll(cachedParams)
        }

        ApiParamBuilder.putCountApiParams(params, apiType, "bk")
        // The flags in this block apply only when cached parameters were present. NEW_APARTMENT
        // and USED_APARTMENT are excluded from ag_flg here.
        if (cachedParams != null && (cachedParams.isEmpty() == false)) {
            if (estateKindType !== EstateCategory.NEW_APARTMENT &&
                estateKindType !== EstateCategory.USED_APARTMENT
            ) {
                params.put("ag_flg", "1")
            }
            if (estateKindType === EstateCategory.RENTAL) {
                params.put("fld_add", "AddSmrData")
            }
        }

        // This block runs whether or not cached parameters exist. USED_APARTMENT gets gr_flg and
        // ag_flg, and LAND, NEW_HOUSE and USED_HOUSE get ag_flg. Other kinds receive ag_flg only
        // through the block above.
        if (StringUtils.isEqual(estateKindType.type, EstateCategory.USED_APARTMENT.type)) {
            params.put("gr_flg", "1")
            params.put("ag_flg", "1")
        } else if (StringUtils.isEqual(
                estateKindType.type,
                EstateCategory.LAND.type
            ) || StringUtils.isEqual(
                estateKindType.type,
                EstateCategory.NEW_HOUSE.type
            ) || StringUtils.isEqual(
                estateKindType.type,
                EstateCategory.USED_HOUSE.type
            )
        ) {
            params.put("ag_flg", "1")
        }

        // TotalResultsAvailable is requested as a field for every ApiType except NEW_API and
        // RENTAL_API.
        val needsTotalField: Boolean = apiType !== ApiType.NEW_API && (apiType !== ApiType.RENTAL_API)
        if (needsTotalField) {
            params.put("fld", "TotalResultsAvailable")
        }

        // Written after the cached parameters are merged, so the caller's station code replaces
        // any cached st value.
        params.put("st", stationCode)

        ApiParamBuilder.addGroupId(params, context, articleKindString = estateKindType.type)

        // Unlike the two-argument call used elsewhere, this passes a fresh OtherCriteria, an empty
        // list and the category's type explicitly.
        ApiParamBuilder.addKeywordSearchParams(
            params,
            context,
            OtherCriteria(),
            ArrayList(),
            "",
            false,
            estateKindType.type
        )
        return params
    }

    fun load(stationCode: String) {
        createJsonObjectRequest(this.buildParams(stationCode))
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
    }
}
