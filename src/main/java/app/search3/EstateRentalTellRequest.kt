package app.search3

import android.content.Context
import app.alert.json.JsonHelper
import app.endpoints.ApiUrls
import app.listing.CompanySelectCallback
import app.listing2.ApplicationForm
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/**
 * Asks the rent pay-per-call API for the number to call the company's shop on. The issued number
 * replaces the company's tel (telNum); its own number (phone) stays for IP phones. A failure
 * reports no company.
 */
class EstateRentalTellRequest(
    context: Context,
    private val company: ApplicationForm,
    private val callback: CompanySelectCallback
) : ApiRequest(context) {

    override fun getApiName(): String = EstateRentalTellRequest::class.java.simpleName

    fun request() {
        val api = ApiUrls.RENT_PPC_API_URL.resolve()
        val params = HashMap<String, String>()
        params["url"] = api.url
        params["appid"] = api.appId
        params["shop_id"] = company.code
        params["ad_id"] = company.fee
        params[".src"] = "rest_app_android"
        createJsonObjectRequest(params)
    }

    override fun parseResponse(json: JSONObject?) {
        val tel = JsonHelper.optJSONObject(JsonHelper.optJSONObject(json, "ResultSet"), "Result")?.optString("Tel").orEmpty()
        if (tel.isEmpty()) {
            callback.onCompanySelected(null, true)
            return
        }
        company.telNum = tel
        callback.onCompanySelected(company, true)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        callback.onCompanySelected(null, true)
    }
}
