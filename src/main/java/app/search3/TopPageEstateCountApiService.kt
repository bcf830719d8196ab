/*
 * Requests the listing count for an estate category and passes the raw JSON response, or the error
 * result, straight to ConditionListener. requestEstateCount chooses the API type and any group
 * condition for the category and sends the request, and the class is open so that it can be
 * subclassed.
 */
package app.search3

import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.listing.ConditionListener
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

open class TopPageEstateCountApiService(private var topActivity: TopActivity, private var listener: ConditionListener) : ApiRequest(topActivity) {

    override fun getApiName(): String {
        return TopPageEstateCountApiService::class.java.simpleName
    }

    fun requestEstateCount(estateKind: EstateCategory) {
        val hashMap = HashMap<String, String>()
        // NEW_HOUSE and LAND use USED_API with a group condition, NEW_APARTMENT and RENTAL use
        // their own API types, and any other category uses USED_API with no group; "bk" is passed
        // in every case.
        when (estateKind) {
            EstateCategory.NEW_HOUSE -> {
                hashMap["group"] = ApiParamBuilder.getGroupWithCond()
                ApiParamBuilder.putCountApiParams(hashMap, ApiType.USED_API, "bk")
            }
            EstateCategory.NEW_APARTMENT -> ApiParamBuilder.putCountApiParams(
                hashMap,
                ApiType.NEW_API, "bk"
            )
            EstateCategory.LAND -> {
                hashMap["group"] = ApiParamBuilder.getGroupLandCond()
                ApiParamBuilder.putCountApiParams(hashMap, ApiType.USED_API, "bk")
            }
            EstateCategory.RENTAL -> ApiParamBuilder.putCountApiParams(
                hashMap,
                ApiType.RENTAL_DETAILS_API, "bk"
            )
            else -> ApiParamBuilder.putCountApiParams(hashMap, ApiType.USED_API, "bk")
        }
        createJsonObjectRequest(hashMap)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        // The error result is forwarded as it is, including null.
        listener.onFailure(result)
    }

    override fun parseResponse(jSONObject: JSONObject?) {
        // The response is forwarded unparsed and may be null.
        listener.onSuccess(jSONObject)
    }
}
