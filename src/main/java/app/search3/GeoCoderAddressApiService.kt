/*
 * Turns a free-text address into coordinates through the geocoding request of GeoCoderApiService2
 * and reports them to an AddressListener. searchAddress sends the request. The response comes back
 * through parseResponse and failures through handleError, and both forward to the listener when
 * one is set.
 */
package app.search3

import android.content.Context
import app.search4.AppConfig
import app.listing.AddressListener
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

class GeoCoderAddressApiService(private val mContext: Context, private var listener: AddressListener?) : GeoCoderApiService2(mContext) {

    private val tag = GeoCoderAddressApiService::class.java.simpleName
    override fun getApiName(): String = tag

    override fun handleError(result: OkHttpCommonManager.Result?) {
        if (!AppConfig.isRelease()) {
            // 開発モード時はアラート
            SearchViewHelper.showToast(context, "住所取得APIのコールでエラーが発生しました", android.widget.Toast.LENGTH_SHORT)
        }

        listener?.onError(this, result)
    }

    @Throws(JSONException::class)
    public override fun parseResponse(json: JSONObject?) {
        // With no listener the response is dropped. A null body reports two empty strings.
        val l = listener ?: return
        if (json == null) {
            l.onAddressFound("", "")
            return
        }

        val result = parseCoordinates(json)
        val latitude = result.firstOrNull() ?: ""
        val longitude = result.lastOrNull() ?: ""
        // The last parsed coordinate is passed first and the first one second; with a single
        // coordinate both arguments get the same value.
        l.onAddressFound(longitude, latitude)
    }

    fun searchAddress(address: String?) {
        if (address == null) {
            handleError(null)
            return
        }
        createJsonObjectRequest(buildGeoParams(address))
    }
}
