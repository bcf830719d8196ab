/*
 * Loads the details of one new-apartment property, identified by bid, and reports the outcome to a
 * DetailViewListener. fetch stores bid before buildParams reads it, then sends the request.
 * parseResponse turns the JSON into a loaded or not-found callback, and handleError forwards
 * failures to the listener.
 */
package app.search3

import android.content.Context
import app.alert.json.MansionParser
import app.endpoints.ApiType
import app.endpoints.PayPayPlan
import app.listing.DetailViewListener
import app.listing2.PropertyDetail
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

class EstateDetailsNewApartApiService(context: Context, private val listener: DetailViewListener?) :
    ApiRequest(context) {

    override fun getApiName(): String = EstateDetailsNewApartApiService::class.java.simpleName

    override fun parseResponse(json: JSONObject?) {
        val mansions = MansionParser.parseMansions(json)
        // Only the first parsed mansion is used; with none, a default PropertyDetail is checked
        // instead. An empty title counts as not found.
        val detail =
            if (mansions.isEmpty()) PropertyDetail() else mansions[0]
        if (detail.title.isEmpty()) {
            listener?.onDetailNotFound(this, null)
        } else {
            listener?.onDetailLoaded(this, detail, detail.isMapAvailable)
        }
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener?.onError(this, result)
    }

    private var bid: String? = null
    private var subId: String? = null

    fun buildParams(campaignType: PayPayPlan): Map<String, String> {

        val params = HashMap<String, String>()
        ApiParamBuilder.putApiUrlParams(
            context, params, ApiType.NEW_API, "dtl"
        )

        // A null bid is sent as an empty string, not left out.
        params["bid"] = bid ?: ""

        // Tracking parameters are added for every plan except NONE and PAYPAY_PREMIUM; with bid
        // "123", sc_in becomes "dtl_recommend_est_cont_123".
        if (campaignType != PayPayPlan.NONE && campaignType != PayPayPlan.PAYPAY_PREMIUM) {
            params["sc_in"] = "dtl_recommend_est_cont_${bid.orEmpty()}"
            params["ult_in"] = "dtl_rcmest_cont_${bid.orEmpty()}"
        }

        return params
    }

    /**
     * bid and subId are stored first because buildParams reads the bid field, not an argument.
     */
    fun fetch(bid: String?, subId: String?, campaignType: PayPayPlan = PayPayPlan.NONE) {
        this.bid = bid
        this.subId = subId
        createJsonObjectRequest(buildParams(campaignType))
    }
}
