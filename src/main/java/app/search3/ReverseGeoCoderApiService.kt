/*
 * Looks up an address for a latitude and longitude through the reverse geocoder endpoint from
 * ApiUrls. The result goes either to a callback or to a TextView and the app's search title.
 * Callers set the location first, then call requestAddress or setAddressCallback, which stores the
 * callback and starts the request at once. parseResponse picks the output path by whether a
 * callback is set. extractAddress falls back to AppConfig.REVERSE_GEOCODE_FAILURE_ADDR whenever
 * the response holds no usable address.
 */
package app.search3

import android.content.Context
import android.widget.TextView
import app.alert.json.JsonHelper
import app.endpoints.ApiUrls
import app.search4.AppConfig
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

class ReverseGeoCoderApiService(mContext: Context) : ApiRequest(mContext) {
    /**
     * Both coordinates stay at 0.0 until setLocation is called, and that is the point sent if a
     * request starts earlier.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var addressView: TextView? = null
    private var addressCallback: ((String) -> Unit)? = null

    override fun getApiName(): String {
        return ReverseGeoCoderApiService::class.java.simpleName
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
    }

    override fun parseResponse(response: JSONObject?) {
        // Only the display path appends the " 付近" suffix; the callback receives the bare address.
        if (addressCallback == null) {
            showAddress(extractAddress(response, " 付近", AppConfig.REVERSE_GEOCODE_FAILURE_ADDR))
        } else {
            addressCallback!!.invoke(extractAddress(response, "", AppConfig.REVERSE_GEOCODE_FAILURE_ADDR))
        }
    }

    /**
     * The address is read from ResultInfo.Count, then the first Feature's Property.Address; a
     * missing object, a count of zero or an empty address all return errorAddress. For example,
     * Count "0" returns errorAddress without the suffix.
     */
    private fun extractAddress(json: JSONObject?, suffix: String, errorAddress: String): String {
        val resultInfo = JsonHelper.optJSONObject(json, "ResultInfo")
        if (resultInfo == null) return errorAddress
        val count = JsonHelper.getStringOrNull(resultInfo, "Count") ?: return errorAddress
        if (StringUtils.parseCount(count) == 0) return errorAddress
        var address: String? = null
        val features = JsonHelper.toArray(json, "Feature")
        if (features != null) {
            val firstFeature = JsonHelper.optObject(features, 0)
            if (firstFeature != null) {
                val property = JsonHelper.optJSONObject(firstFeature, "Property")
                if (property != null) {
                    address = JsonHelper.getStringOrNull(property, "Address")
                }
            }
        }
        if (address.isNullOrEmpty()) return errorAddress
        // The suffix is added only to a real address, never to the fallback text.
        return address + suffix
    }

    private fun showAddress(address: String) {
        if (addressView != null) {
            addressView!!.text = address
        }
        // Besides the optional TextView, the address also becomes the application's searchTitle.
        val manager = if (context != null) (context!!.applicationContext as IntentManager) else null
        manager!!.searchTitle = address
    }

    fun buildUrlParameters(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // url and appid come from the endpoint configuration and travel in the same map as the
        // query values; the coordinates are formatted with StringUtils.formatDouble.
        val config = ApiUrls.YOLP_REVERSE_GEO_CODER_API_URL.endpointOf()
        params["url"] = config.url
        params["appid"] = config.appId
        params["output"] = "json"
        params["lat"] = StringUtils.formatDouble(latitude)
        params["lon"] = StringUtils.formatDouble(longitude)
        return params
    }

    fun requestAddress() {
        createJsonObjectRequest(buildUrlParameters())
    }

    /**
     * The request starts right away, so setLocation has to be called before this.
     */
    fun setAddressCallback(callback: (String) -> Unit) {
        this.addressCallback = callback
        requestAddress()
    }

    fun setLocation(lat: Double, lng: Double) {
        this.latitude = lat
        this.longitude = lng
    }
}
