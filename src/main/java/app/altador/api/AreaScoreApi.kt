/*
 * Fetches area scores for a latitude and longitude pair and passes them to a required listener.
 * requestScores checks and splits the coordinates, then builds the query for
 * createJsonObjectRequest. parseResponse maps a JSON body to AreaScoreListEntity through
 * ResponseParser, and handleError forwards the failure result unchanged.
 */
package app.altador.api

import android.content.Context
import app.endpoints.ApiUrls
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.entity.aireport.AreaScoreListEntity
import listeners.AreaScoreListener
import org.json.JSONObject
import aireport.response.ResponseParser

class AreaScoreApi(mContext: Context, listener: AreaScoreListener<AreaScoreListEntity>) : ApiRequest(mContext) {
    private val tag: String = AreaScoreApi::class.java.simpleName
    private val listener = listener

    override fun parseResponse(json: JSONObject?) {
        // A null body is reported as an error with null rather than parsed.
        if (json == null) {
            listener.onAreaScoreError(null)
            return
        }
        val parser = ResponseParser.parseJson(json, AreaScoreListEntity::class.java)
        listener.onAreaScoreLoaded(parser)
    }

    fun requestScores(coordinates: String) {
        // get terms.
        val terms = coordinates.split(",")
        // Any input that does not split into exactly two parts on a comma, such as an empty
        // string, reports an error with null instead of sending a request.
        if (terms.size != 2) {
            listener.onAreaScoreError(null)
            return
        }

        val lat = terms.first().trim()
        val lon = terms.last().trim()
        val info = ApiUrls.CATALOG_REVIEW_BUILDING_SCORE_API_URL.toRequestInfo()
        val params = mapOf(
                "url" to info.url
                , "lat" to lat
                , "lon" to lon
                , "appid" to info.appId
                , ".src" to "rest_app_android"
        )
        createJsonObjectRequest(params, true)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onAreaScoreError(result)
    }

    override fun getApiName(): String {
        return tag
    }

}
