/*
 * Requests property count statistics for a set of codes and reports the parsed PropertyStatsEntity
 * through PropertyStatsListener. parseResponse reports SUCCESS, and handleError reports FAILURE
 * with null.
 */
package app.altador.api

import android.content.Context
import app.endpoints.ApiUrls
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.entity.aireport.PropertyStatsEntity
import app.listing.LoadStatus
import listeners.PropertyStatsListener
import org.json.JSONObject
import aireport.response.ResponseParser

class PropertyStatsApi(context: Context, listener: PropertyStatsListener) : ApiRequest(context) {
    private val tag: String = PropertyStatsApi::class.java.simpleName
    private val listener = listener

    override fun parseResponse(json: JSONObject?) {
        // A null body is passed to ResponseParser rather than rejected, and the result is reported
        // as SUCCESS whatever it holds.
        val parser = ResponseParser.parseJson(json, PropertyStatsEntity::class.java)
        listener.onPropertyStatsLoaded(LoadStatus.SUCCESS, parser)
    }

    fun requestPropertyStats(lnCodes: List<String>) {
        // Codes are joined with commas and not trimmed, so ["11", "22"] is sent as ln=11,22. An
        // empty list sends an empty ln value.
        val codes = lnCodes.joinToString(",")
        val info = ApiUrls.RENT_COUNT_PROPERTY_STATS_API_URL.toRequestInfo()
        val params = mapOf("url" to info.url
                , "appid" to info.appId
                , "type" to "st"
                , "ln" to codes
                , ".src" to "rest_app_android"
        )
        createJsonObjectRequest(params)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onPropertyStatsLoaded(LoadStatus.FAILURE, null)
    }

    override fun getApiName(): String {
        return tag
    }

}
