/*
 * Requests archived rent statistics for a geo area code and room layout type, and reports the
 * items list through StatsArchiveListener with a LoadStatus. parseResponse reads the items array
 * into StatsArchiveEntity objects with getObjectList, and handleError reports FAILURE with null.
 */
package app.altador.api

import android.content.Context
import app.endpoints.ApiUrls
import app.endpoints.RoomLayout
import app.extensions.getObjectList
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.entity.aireport.StatsArchiveEntity
import app.listing.LoadStatus
import listeners.StatsArchiveListener
import org.json.JSONObject

class PriceTransitionArchiveApi(context: Context, listener: StatsArchiveListener) : ApiRequest(context) {
    private val tag: String = PriceTransitionArchiveApi::class.java.simpleName
    private val listener = listener


    override fun parseResponse(json: JSONObject?) {
        // A null body still reports SUCCESS, with a null list.
        listener.onStatsArchiveLoaded(LoadStatus.SUCCESS, json?.getObjectList(StatsArchiveEntity::class.java, "items"))
    }

    fun requestPriceArchive(adsGeoCode: String, roomLayoutType: Int) {
        // The numeric layout type is looked up as a member code string, so 3 is searched for as
        // "3". The matching RoomLayout's own code is what gets sent as condCode.
        val roomLayout = RoomLayout.findByMemberCode(roomLayoutType.toString())
        // When no RoomLayout matches, condCode falls back to an empty string and the request is
        // still sent.
        val condCode = roomLayout?.code ?: ""
        val info = ApiUrls.RENT_REPORT_STATS_ARCHIVE_API_URL.toRequestInfo()
        val params = mapOf("url" to info.url
                , "appid" to info.appId
                , "areaCode" to adsGeoCode
                , "condCode" to condCode
                , "limit" to "100"
                , "areaType" to "geo"
                , "condType" to "rl"
                , ".src" to "rest_app_android"
        )
        createJsonObjectRequest(params)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onStatsArchiveLoaded(LoadStatus.FAILURE, null)
    }

    override fun getApiName(): String {
        return tag
    }
}
