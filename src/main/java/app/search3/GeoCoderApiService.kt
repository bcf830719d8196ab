/*
 * Geocodes the address of a property that matches a project in the app's project store, then
 * writes the coordinates back into that property. Callers must call setItems before
 * searchGeoCoder, because findMatchedAddress compares each project's displayName with the
 * subtitles of those items. The owner of the match becomes the address that is sent. parseResponse
 * fills the matched item and hands the whole list to the GeoCoderCallback, and its failure paths
 * report onFailure.
 */
package app.search3

import android.content.Context
import app.estate.ui.PropertyItem
import app.listing.GeoCoderCallback
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

class GeoCoderApiService(private val mContext: Context, private val listener: GeoCoderCallback) : GeoCoderApiService2(mContext) {

    private var geoItems: List<PropertyItem>? = null
    private var matchedItem: PropertyItem? = null

    /**
     * Projects are scanned in store order, and the scan stops at the first one with any match.
     * Within that project the last matching item wins, so two items sharing a subtitle leave
     * matchedItem on the second. No match returns an empty string, which searchGeoCoder treats as
     * an error.
     */
    private fun findMatchedAddress(): String? {
        matchedItem = null
        val applicationContext = mContext.applicationContext
        val items = (applicationContext as IntentManager).realEstateManager?.projectStore?.all
        for (h in items!!) {
            val matchList = geoItems!!.filter { p -> StringUtils.isEqual(h.displayName, p.subtitle) }
            for (p in matchList) {
                matchedItem = p
            }
            if (matchedItem != null) {
                break
            }
        }
        return if (matchedItem != null) matchedItem!!.owner else ""
    }

    @Throws(JSONException::class)
    override fun parseResponse(json: JSONObject?) {
        if (json == null) {
            listener.onFailure()
            return
        }

        val items = geoItems
        if (items == null) {
            listener.onFailure()
            return
        }

        val codes = parseCoordinates(json)
        // 取得した 0 件のときエラー
        if (codes.isEmpty()) {
            listener.onFailure()
        } else {
            if (matchedItem != null) {
                matchedItem!!.sellerMemo = codes.firstOrNull() ?: "0"
                matchedItem!!.agentName = codes.lastOrNull() ?: "0"
            }
            listener.onSuccess(items, 0)
        }
    }

    fun searchGeoCoder() {
        val address = findMatchedAddress()
        if (address.isNullOrEmpty()) {
            handleError(null)
            return
        }

        createJsonObjectRequest(buildGeoParams(address))
    }

    fun setItems(items: List<PropertyItem>) {
        geoItems = items
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onFailure()
    }

    override fun getApiName(): String = GeoCoderApiService::class.java.simpleName
}
