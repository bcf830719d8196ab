/*
 * Requests the rent price history of one building for a room layout type and reports it through
 * BuildingPriceListener with a LoadStatus. Success and failure share one callback. parseResponse
 * sends SUCCESS with the body converted by toObject, and handleError sends FAILURE with null.
 */
package app.altador.api

import android.content.Context
import app.endpoints.ApiUrls
import app.extensions.toObject
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.entity.aireport.HistoryBuildingPriceEntity
import listeners.BuildingPriceListener
import app.listing.LoadStatus
import org.json.JSONObject
import app.util2.DateUtils
import java.util.Date

class BuildingPriceTransitionApi(context: Context, listener: BuildingPriceListener) : ApiRequest(context) {
    private val tag: String = BuildingPriceTransitionApi::class.java.simpleName
    private val listener = listener

    override fun parseResponse(json: JSONObject?) {
        // A null body still counts as SUCCESS and passes a null entity.
        listener.onBuildingPriceLoaded(LoadStatus.SUCCESS, json?.toObject(HistoryBuildingPriceEntity::class.java))
    }

    fun requestPriceHistory(adsStructureId: String, rentLayoutType: Int, until: Date) {
        val info = ApiUrls.CATALOG_REPORT_HISTORY_PRICE_BUILDING_API_URL.toRequestInfo()
        // The range runs from a fixed since value up to until, which DateUtils formats with the
        // pattern yyyyMMdd, so it is sent as eight digits: year, then month, then day. The
        // interval is fixed and at most 100 results are asked for.
        val params = mapOf("url" to info.url
                , "appid" to info.appId
                , "id" to adsStructureId
                , "rent_layout_type" to rentLayoutType.toString()
                , "until" to DateUtils.formatDate(until, "yyyyMMdd")
                , "since" to "20170501"
                , "interval" to "1"
                , "results" to "100"
                , "type" to "rent"
                , ".src" to "rest_app_android"
        )
        createJsonObjectRequest(params)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onBuildingPriceLoaded(LoadStatus.FAILURE, null)
    }

    override fun getApiName(): String {
        return tag
    }

}
