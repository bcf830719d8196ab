package app.listing

import android.os.Handler
import android.os.Looper
import app.listing2.PropertyGroup
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/**
 * The listings looked up by id (app.api.RentAdsApiService.fetchAds), handed over on the main
 * thread: onResult with the groups; when the request fails, onFailure, and onCancel unless
 * onFailure returned true (handled).
 */
interface ResultCallback2 : ResultCallback3<List<PropertyGroup>> {
    fun onResult(list: List<PropertyGroup>?)
    fun onFailure(): Boolean
    fun onCancel()

    override fun onSuccess(items: List<PropertyGroup>?, total: Int?, rawJson: JSONObject?) {
        Handler(Looper.getMainLooper()).post { onResult(items) }
    }

    override fun onError(result: OkHttpCommonManager.Result?) {
        Handler(Looper.getMainLooper()).post { if (!onFailure()) onCancel() }
    }
}
