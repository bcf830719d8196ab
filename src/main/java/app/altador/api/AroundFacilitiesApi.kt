/*
 * Requests facilities around a coordinate and delivers their genre list to an optional listener.
 * requestAroundFacilities puts the coordinate string into the query unchanged. parseResponse
 * parses the body into AIReportAroundFacilitiesEntity and forwards only its genres, while
 * handleError forwards the failure result.
 */
package app.altador.api

import android.content.Context
import app.endpoints.ApiUrls
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportAroundFacilitiesEntity
import listeners.AroundFacilitiesListener
import org.json.JSONObject
import aireport.response.ResponseParser

class AroundFacilitiesApi(mContext: Context, listener: AroundFacilitiesListener<List<AIReportAroundFacilitiesEntity.AroundGenreEntity>>?) : ApiRequest(mContext) {
    private val tag: String = AroundFacilitiesApi::class.java.simpleName
    private val appContext = mContext
    private val listener = listener

    override fun parseResponse(json: JSONObject?) {
        // Unlike the area APIs, a null body is not treated as an error here. Whatever
        // ResponseParser returns is passed on, and a null entity gives null genres to
        // onAroundFacilitiesLoaded.
        val parser = ResponseParser.parseJson(json, AIReportAroundFacilitiesEntity::class.java)
        listener?.onAroundFacilitiesLoaded(parser?.genres)
    }

    fun requestAroundFacilities(coordinatesWgs: String) {
        val info = ApiUrls.RENT_AROUND_FACILITY_API_URL.toRequestInfo()
        val params = mapOf("url" to info.url
                , "coordinates" to coordinatesWgs
                , "appid" to info.appId
                , ".src" to "rest_app_android"
        )
        createJsonObjectRequest(params)
    }


    override fun handleError(result: OkHttpCommonManager.Result?) {
        if (listener != null) {
            listener.onAroundFacilitiesError(result)
        }
    }

    override fun getApiName(): String {
        return tag
    }

}
