/*
 * Requests a route between the nearest station code and a WGS coordinate string, and passes the
 * parsed AIReportRentRouteEntity to an optional listener. Both inputs go into the query as given.
 * parseResponse forwards what ResponseParser returns, and handleError forwards the failure result
 * to onRentRouteError.
 */
package app.altador.api

import android.content.Context
import app.endpoints.ApiUrls
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportRentRouteEntity
import listeners.RentRouteListener
import org.json.JSONObject
import aireport.response.ResponseParser

class RentRouteApi(mContext: Context, listener: RentRouteListener<AIReportRentRouteEntity>?) : ApiRequest(mContext) {
    private val tag: String = RentRouteApi::class.java.simpleName
    private val appContext: Context = mContext
    private val listener = listener

    override fun parseResponse(json: JSONObject?) {
        // There is no null check here, so a null body reaches ResponseParser and its result goes
        // to onRentRouteLoaded rather than to the error callback.
        val entity = ResponseParser.parseJson(json, AIReportRentRouteEntity::class.java)
        listener?.onRentRouteLoaded(entity)
    }

    fun requestRoute(nearestStCode: String, coordinatesWgs: String) {
        val info = ApiUrls.RENT_SEARCH_ROUTE_API_URL.toRequestInfo()
        val params = mapOf("url" to info.url
                , "appid" to info.appId
                , "st" to nearestStCode
                , "coordinates" to coordinatesWgs
                , ".src" to "rest_app_android"
        )
        createJsonObjectRequest(params)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener?.onRentRouteError(result)
    }

    override fun getApiName(): String {
        return tag
    }
}
