/*
 * Asks the count API how many listings match the search conditions given at construction, then
 * passes the hit count to a ConditionsListener together with the article kind, the criteria, the
 * TextView and the page number. requestPage records the page and sends the map built by
 * buildUrlParameters, and parseResponse reads the total with TransitJsonParser. setUrlParameters
 * supplies preset parameters and setKindCode overrides the app's current article kind; both take
 * effect only if set before requestPage.
 */
package app.search3

import android.content.Context
import android.widget.TextView
import app.alert.json.TransitJsonParser
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.listing.ConditionsListener
import app.listing2.OazaValueObject
import app.util2.ApiParamBuilder
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import org.json.JSONObject

class SearchConditionsApiService(
    context: Context, private val conditionCount: TextView?,
    private val tmpLstCities: List<Cities>, private val tmpLstOazas: List<OazaValueObject>,
    private val tmpLstLineStations: List<LineStations>, private val otherCriteria: OtherCriteria,
    private val lstConditions: List<String>,
    private val tmpKeyword: String, private val bPrefGeo: Boolean,
    private var mListener: ConditionsListener?) : ApiRequest(context) {
    /**
     * Not sent with the request; it is only echoed back to the listener with the count.
     */
    private var requestedPage: Long = 0
    private var urlParameters: Map<String, String>? = null
    private var kindCode: String? = null

    override fun getApiName(): String {
        return SearchConditionsApiService::class.java.simpleName
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
    }

    override fun parseResponse(response: JSONObject?) {
        // A kindCode set through setKindCode overrides the application's current article kind when
        // choosing how to read the total.
        val apiType: ApiType = ApiType.fromKind(if (this.kindCode == null) intentManager?.articleKind?.code else kindCode)
        val hitCount: Int = TransitJsonParser.parseTotalResults(response, apiType)
        val articleKind: ArticleKind? = intentManager?.articleKind
        // Without a listener, the count is parsed and then dropped.
        if (mListener == null) return
        mListener!!.onConditionsParsed(articleKind, otherCriteria, hitCount, conditionCount, requestedPage)
    }

    fun buildUrlParameters(isCrossBuySearch: Boolean): Map<String, String> {
        val code: String? = if (this.kindCode == null) intentManager?.articleKind?.code else kindCode
        val searchType: ApiType = ApiType.fromKind(code)
        // Preset parameters are copied, so the caller's map is never modified; a null or empty
        // preset starts from a new map.
        val params: MutableMap<String, String> = urlParameters?.let {
            if (it.isNotEmpty()) HashMap(it) else HashMap()
        } ?: HashMap()
        val category: EstateCategory? = EstateCategory.fromKind(code)
        ApiParamBuilder.putCountApiParams(params, searchType, "po")
        // Only with presets: ag_flg is "1" for every category except NEW_APARTMENT and
        // USED_APARTMENT, and RENTAL also asks for AddSmrData.
        if (urlParameters != null && urlParameters!!.isNotEmpty()) {
            if ((category !== EstateCategory.NEW_APARTMENT) && (category !== EstateCategory.USED_APARTMENT)) {
                params["ag_flg"] = "1"
            }
            if (category === EstateCategory.RENTAL) {
                params["fld_add"] = "AddSmrData"
            }
        }
        // These apply whether or not presets exist; a USED_APARTMENT search with presets skips the
        // block above but still gets both gr_flg and ag_flg here.
        if (StringUtils.isEqualTo(code, EstateCategory.USED_APARTMENT.type)) {
            params["gr_flg"] = "1"
            params["ag_flg"] = "1"
        } else if (StringUtils.isEqualTo(code, EstateCategory.LAND.type)
                || StringUtils.isEqualTo(code, EstateCategory.NEW_HOUSE.type)
                || StringUtils.isEqualTo(code, EstateCategory.USED_HOUSE.type)) {
            params["ag_flg"] = "1"
        }
        // The fld parameter is sent only for API types other than NEW_API and RENTAL_API.
        if ((searchType !== ApiType.NEW_API) && (searchType !== ApiType.RENTAL_API)) {
            params["fld"] = "TotalResultsAvailable"
        }
        // The search criteria are added last, into the same map that already holds the count and
        // flag parameters.
        ApiParamBuilder.buildSearchParams(tmpLstCities, tmpLstOazas, tmpLstLineStations, otherCriteria,
                lstConditions, tmpKeyword, params, context, bPrefGeo, isCrossBuySearch, code)
        return params
    }

    /**
     * isCrossBuySearch defaults to false and is passed only to the search parameter builder.
     */
    fun requestPage(requestedPage: Long, isCrossBuySearch: Boolean = false) {
        this.requestedPage = requestedPage
        createJsonObjectRequest(buildUrlParameters(isCrossBuySearch))
    }

    fun setListener(listener: ConditionsListener) {
        this.mListener = listener
    }

    fun setUrlParameters(urlParameters: Map<String, String>) {
        this.urlParameters = urlParameters
    }

    fun setKindCode(kindCode: String?) {
        this.kindCode = kindCode
    }
}
