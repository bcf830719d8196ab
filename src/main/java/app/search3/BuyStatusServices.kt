/*
 * Builds the query for a buy-status request from the shared search state and hands the JSON reply
 * or the error straight to a BuyStatusListener. load() is the entry point: it passes buildParams()
 * to createJsonObjectRequest, and the inherited callbacks parseResponse and handleError then
 * forward to the listener without inspecting the payload.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.endpoints.ApiUrls
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import listeners.BuyStatusListener
import org.json.JSONObject
import app.util2.ApiParamBuilder

class BuyStatusServices(mContext: Context, private val listener: BuyStatusListener) :
    ApiRequest(mContext) {

    override fun getApiName(): String {
        return BuyStatusServices::class.java.simpleName
    }

    override fun parseResponse(jsonResponse: JSONObject?) {
        listener.onSuccess(jsonResponse)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result)
    }

    fun buildParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap<String, String>()
        params.put("url", ApiUrls.BUY_STATUS_API_URL.resolve().url)
        params.put(".src", "rest_app_android")
        params.put("bk", "4")

        val mgr: IntentManager? = intentManager
        // Falls back to "13" when there is no intent manager, no prefecture, or no prefecture
        // code.
        val prefCode: String = mgr?.prefecture?.code ?: "13"
        params.put("pf", prefCode)

        val cityCodes: String? = ApiParamBuilder.joinCityCodes(intentManager?.cities)
        // Sends geo as an empty string rather than leaving it out when joinCityCodes yields null.
        params.put("geo", cityCodes ?: "")

        // 路線・駅コード
        val lnCodes: MutableList<String?> = ArrayList<String?>()
        val stCodes: MutableList<String?> = ArrayList<String?>()
        val stations: List<LineStations>? = intentManager?.lineStations
        if (stations != null) {
            for (entry in stations) {
                val line = entry.line
                val station = entry.station
                // An entry contributes a code only if that code is set and its name is non-empty.
                // Line and station are checked separately, so one entry can add a line code
                // without a station code.
                if (line != null && line.code != null && !line.name.isNullOrEmpty()) {
                    lnCodes.add(line.code)
                }
                if (station != null && station.code != null && !station.name.isNullOrEmpty()) {
                    stCodes.add(station.code)
                }
            }
        }
        if (!lnCodes.isEmpty()) {
            // Codes are joined with spaces, so line codes A and B give "A B". The ln and st keys
            // are left out entirely when nothing qualified.
            val joined = TextUtils.join(" ", lnCodes)
            params.put("ln", joined)
        }
        if (!stCodes.isEmpty()) {
            val joined = TextUtils.join(" ", stCodes)
            params.put("st", joined)
        }

        ApiParamBuilder.addKeywordSearchParams(params, context)

        // These three are written after addKeywordSearchParams, so they replace any value it put
        // under the same keys.
        params.put("ag_flg", "1")
        params.put("stats_field", "PriceFrom")
        params.put("stats_facet", "MonopolyAreaFrom")
        return params
    }

    fun load() {
        createJsonObjectRequest(this.buildParams())
    }
}
