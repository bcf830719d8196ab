/*
 * Fetches area comments for a latitude and longitude pair and reports them to an optional
 * listener. requestComments splits the coordinate string, builds the query map and passes it to
 * createJsonObjectRequest from ApiRequest. The parseResponse and handleError overrides then turn a
 * JSON body into an AreaCommentListEntity or signal an error. Every error path passes null to
 * onAreaCommentError, so the listener never receives the failure result.
 */
package app.altador.api

import android.content.Context
import app.endpoints.ApiUrls
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.entity.aireport.AreaCommentListEntity
import listeners.AreaCommentListener
import org.json.JSONObject
import aireport.response.ResponseParser

class AreaReviewCommentApi(mContext: Context, listener: AreaCommentListener<AreaCommentListEntity>?) : ApiRequest(mContext) {
    private val tag: String = AreaReviewCommentApi::class.java.simpleName
    private val listener = listener

    override fun parseResponse(json: JSONObject?) {
        if (json == null) {
            listener?.onAreaCommentError(null)
            return
        }
        val parser = ResponseParser.parseJson(json, AreaCommentListEntity::class.java)
        listener?.onAreaCommentLoaded(parser)
    }

    fun requestComments(coordinates: String) {
        // get terms.
        val terms = coordinates.split(",")
        // The input must split into exactly two parts on a comma. For example, "35.68, 139.76"
        // gives lat "35.68" and lon "139.76" after trimming. A single value or three parts reports
        // an error and sends no request.
        if (terms.size != 2) {
            listener?.onAreaCommentError(null)
            return
        }

        val lat = terms.first().trim()
        val lon = terms.last().trim()
        val info = ApiUrls.CATALOG_REVIEW_BUILDING_COMMENTS_API_URL.toRequestInfo()
        val params = mapOf(
                "url" to info.url
                , "lat" to lat
                , "lon" to lon
                , "perspective_group" to "B"
                , "results" to "50"
                , "appid" to info.appId
                , ".src" to "rest_app_android"
        )
        createJsonObjectRequest(params, true)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener?.onAreaCommentError(null)
    }

    override fun getApiName(): String {
        return tag
    }

}
