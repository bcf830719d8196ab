/*
 * Requests room layout statistics, either by station codes or by geo codes, and delivers a
 * RoomLayoutEntity to a required listener. requestRoomLayoutStats cleans both lists and picks one
 * query. parseResponse turns a JSON body into the entity through ResponseParser.parseRoomLayout,
 * and handleError forwards the failure result. Empty input and a null body both end in
 * onRoomLayoutStatError with null.
 */
package app.altador.api

import android.content.Context
import app.endpoints.ApiUrls
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.entity.aireport.RoomLayoutEntity
import listeners.RoomLayoutStatListener
import org.json.JSONObject
import aireport.response.ResponseParser

class RoomLayoutStatApi(mContext: Context, listener: RoomLayoutStatListener<RoomLayoutEntity>) : ApiRequest(mContext) {
    private val tag: String = RoomLayoutStatApi::class.java.simpleName
    private val appContext: Context = mContext
    private val listener = listener

    override fun parseResponse(json: JSONObject?) {
        if (json == null) {
            listener.onRoomLayoutStatError(null)
            return
        }
        val parser = ResponseParser.parseRoomLayout(json)
        listener.onRoomLayoutStatLoaded(parser)
    }

    fun requestRoomLayoutStats(stationCode: List<String>, geoCode: List<String>) {
        // Each code is trimmed and blank codes are dropped before joining, so [" 100 ", "", "200"]
        // becomes "100,200".
        val stations = stationCode.asSequence().map({ it.trim() }).filter({ it.isNotEmpty() }).joinToString(",")
        val geo = geoCode.asSequence().map({ it.trim() }).filter({ it.isNotEmpty() }).joinToString(",")
        val info = ApiUrls.RENT_COUNT_PROPERTY_STATS_API_URL.toRequestInfo()
        // Stations take precedence: when any station code survives cleaning, the geo codes are
        // ignored even if present. The type value pairs the chosen key with oq.
        if (stations.isNotEmpty()) {
            val params = mapOf("url" to info.url
                    , "st" to stations
                    , "type" to "st,oq"
                    , "appid" to info.appId
                    , ".src" to "rest_app_android"
            )
            createJsonObjectRequest(params)
        } else if (geo.isNotEmpty()) {
            val params = mapOf("url" to info.url
                    , "geo" to geo
                    , "type" to "geo,oq"
                    , "appid" to info.appId
                    , ".src" to "rest_app_android"
            )
            createJsonObjectRequest(params)
        } else {
            // Reached when both lists are empty or hold only blanks, so no request is sent.
            listener.onRoomLayoutStatError(null)
        }
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onRoomLayoutStatError(result)
    }

    override fun getApiName(): String {
        return tag
    }

}
