/*
 * Requests public-transit routes between two places from the transit endpoint and hands the raw
 * JSON to a ConditionListener. Each search call stores its listener in the shared field before
 * sending. A later call therefore replaces the listener that a response still in flight will
 * reach.
 */
package app.search3

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.endpoints.ApiEndpoint
import app.endpoints.ApiUrls
import app.listing.ConditionListener
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject
import java.util.HashMap

class NaviApiService(context: Context) : ApiRequest(context) {

    private var listener: ConditionListener? = null

    /**
     * Failures are posted to the main looper so the listener's onFailure runs on the UI thread.
     * The listener receives null rather than the result.
     */
    override fun handleError(result: OkHttpCommonManager.Result?) {
        // メインスレッドを指定
        val handler = Handler(Looper.getMainLooper())
        handler.post { listener!!.onFailure(null) }
    }

    fun searchRouteList(listener: ConditionListener, from: String, to: String) {
        this@NaviApiService.listener = listener
        // リクエストパラメータ
        val params = HashMap<String, String>()
        val endpoint: ApiEndpoint = ApiUrls.TRANSIT_API_URL.resolve()

        // リクエストパラメータ
        params["url"] = endpoint.url
        params["appid"] = endpoint.appId
        params["from"] = from
        params["to"] = to
        params["mode"] = "list"
        params["s"] = "0"
        params["output"] = "json"
        params["detail"] = "full"
        params["start"] = "1"
        params["results"] = "5"

        // リクエスト
        createJsonObjectRequest(params)
    }

    fun searchRouteWithVia(listener: ConditionListener, from: String, to: String, via: String?) {
        this@NaviApiService.listener = listener
        // リクエストパラメータ
        val params = HashMap<String, String>()
        val endpoint: ApiEndpoint = ApiUrls.TRANSIT_API_URL.resolve()

        // リクエストパラメータ
        params["url"] = endpoint.url
        params["appid"] = endpoint.appId
        params["from"] = from
        params["to"] = to
        params["mode"] = "rendering"
        params["s"] = "0"
        // TextUtils.isEmpty treats null and empty alike, so neither sends a via key. Rendering
        // mode sends no start or result count.
        if (!TextUtils.isEmpty(via)) params["via"] = via!!
        params["output"] = "json"

        // リクエスト
        createJsonObjectRequest(params)
    }

    override fun  parseResponse(json: JSONObject?) {
        listener!!.onSuccess(json)
    }

    override fun getApiName(): String = NaviApiService::class.java.simpleName
}
