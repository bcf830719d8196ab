/*
 * Fetches detail records for a list of ids from the rent ads endpoint and delivers them as
 * PropertyGroup lists. fetchAds picks the id parameter from the ContentType, optionally switches
 * to an image field set, and sends the request. parseResponse tags each parsed group with the
 * ContentType of the latest fetchAds call. companyId and extraParams are read only for COMPANY
 * lookups, so set them before that call.
 */
package app.api

import android.content.Context
import android.text.TextUtils
import app.alert.json.RentalParser
import app.endpoints.ApiUrls
import app.endpoints.ContentType
import app.listing.ResultCallback3
import app.listing2.PropertyGroup
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

class RentAdsApiService(context: Context, private val listener: ResultCallback3<List<PropertyGroup>>) : ApiRequest(context) {
    private var ids: List<String> = mutableListOf()
    private var idType = ContentType.AD
    private var withImages = true
    /** A COMPANY lookup's company id and its extra conditions (rent, area, place and radius). */
    var companyId = ""
    var extraParams: Map<String, String> = emptyMap()

    init {
        // Selects OkHttpCommonManager's JSON worker-thread callback type for every request made by
        // this service.
        super.callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD
    }

    override fun getApiName(): String {
        return RentAdsApiService::class.java.simpleName
    }

    @Throws(InterruptedException::class, JSONException::class)
    override fun parseResponse(json: JSONObject?) {
        // A null response is parsed as an empty object instead of failing.
        val groups = RentalParser.parseListings(json ?: JSONObject(), idType)
        for (group in groups) {
            // The tag comes from idType, so a second fetchAds issued before this response arrives
            // changes the tag.
            group.contentType = idType
        }
        val newGroups = groups.toMutableList()
        // -1 goes in the total slot because no total is read from this response.
        listener.onSuccess(newGroups, -1, json)
    }

    fun fetchAds(ids: List<String>, idFlg: ContentType, applyImages: Boolean) {
        this.ids = ids
        idType = idFlg
        withImages = applyImages
        val params: MutableMap<String, String> = HashMap()
        val rentApi = ApiUrls.RENT_ADS_API_URL.resolve()
        params["appid"] = rentApi.appId
        params["data"] = "dtl"
        // Each ContentType writes its own id key; any other type sends no id key at all.
        if (idFlg == ContentType.AD) {
            params["ad_id"] = TextUtils.join(" ", ids)
        } else if (idFlg == ContentType.PROPERTY) {
            params["property_id"] = TextUtils.join(" ", ids)
            params["type"] = "property"
        } else if (idFlg == ContentType.STRUCTURE) {
            params["structure_id"] = TextUtils.join(" ", ids)
            params["type"] = "structure"
        } else if (idFlg == ContentType.COMPANY) {
            params["cp_company_id"] = TextUtils.join(" ", ids)
            params["company_id"] = companyId
            // extraParams can overwrite keys set above, such as data or appid; url and .src are
            // written later and take precedence over it.
            params.putAll(extraParams)
        }
        val num = ids.size
        // results is sent only above 10 ids: 12 ids send "12", while 10 ids send nothing.
        if (num > 10) {
            params.put("results", num.toString())
        }
        if (applyImages) {
            if (idFlg == ContentType.STRUCTURE) {
                try {
                    ApiParamBuilder.addBuildingConditions(params, context, true)
                } catch (ignored: JSONException) {
                }
                ApiParamBuilder.addKeywordSearchParams(params, context)
            }
            // Image mode replaces "dtl" with "custom" and asks for the Images field; only
            // STRUCTURE lookups also get the building and keyword conditions.
            params["data"] = "custom"
            params["fld"] = "Images"
            params["img_resize"] = "640"
        }
        params["url"] = rentApi.url
        params[".src"] = "rest_app_android"
        createJsonObjectRequest(params)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result)
    }
}
