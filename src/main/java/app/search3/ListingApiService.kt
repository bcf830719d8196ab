package app.search3

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.endpoints.ApiEndpoint
import app.endpoints.ApiUrls
import app.estate.ui.PropertyItem
import app.listing.ConditionListener
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/**
 * Requests the rental rooms of one building (the item's structure id); the answer goes to the
 * listener unparsed (RentalParser.parseSummaries reads it).
 */
class ListingApiService(context: Context) : ApiRequest(context) {

    private var listener: ConditionListener? = null

    override fun getApiName(): String = ListingApiService::class.java.simpleName

    override fun handleError(result: OkHttpCommonManager.Result?) {
        Handler(Looper.getMainLooper()).post { listener?.onFailure(result) }
    }

    override fun parseResponse(json: JSONObject?) {
        listener?.onSuccess(json)
    }

    /** The rooms of the item's building; extraParams are added to the request when given. */
    fun requestByStructure(item: PropertyItem, extraParams: Map<String, String>?, listener: ConditionListener) {
        val params = HashMap<String, String>()
        params["structure_id"] = item.structureId.orEmpty()
        params["results"] = "100"
        // grouped by building like the app's other requests for a building's rooms, so its one group counts them all
        params["structure_grp_flg"] = "true"
        extraParams?.let { params.putAll(it) }
        fetch(params, listener)
    }

    /** The rental search with the given parameters (property_id, ad_id, structure_id, results ...). */
    fun fetch(searchParams: Map<String, String>, listener: ConditionListener) {
        this.listener = listener
        val endpoint: ApiEndpoint = ApiUrls.RENT_PROPERTY_API_URL.resolve()
        val params = HashMap<String, String>(searchParams)
        params["url"] = endpoint.url
        params["appid"] = endpoint.appId
        createJsonObjectRequest(params)
    }

    fun requestByItem(item: PropertyItem, extraParams: Map<String, String>?, listener: ConditionListener) =
        requestByStructure(item, extraParams, listener)
}
