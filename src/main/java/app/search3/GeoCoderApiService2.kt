/*
 * Builds request parameters for a geocoder endpoint and reads coordinate parts out of its JSON
 * reply, as helpers for subclasses of ApiRequest.
 */
package app.search3

import android.content.Context
import app.endpoints.ApiUrls
import app.extensions.optJSONObjectList
import jp.co.weltalin.android.realestate.managers.ApiRequest
import org.json.JSONObject

abstract class GeoCoderApiService2(context: Context) : ApiRequest(context) {
    protected fun buildGeoParams(address: String): Map<String, String> {
        val geoCoderEndPoint = ApiUrls.LIP_GEO_CODER_API_URL.resolve()
        return mapOf(
            "query" to address,
            "url" to geoCoderEndPoint.url,
            "appid" to geoCoderEndPoint.appId,
            "output" to "json",
            ".src" to "realestate-app-android",
            "recursive" to "true"
        )
    }

    protected fun parseCoordinates(response: JSONObject): List<String> {
        val coordinates =
            response.optJSONObjectList("Feature")
                ?.firstOrNull()
                ?.optJSONObject("Geometry")
                ?.optString("Coordinates") ?: ""
        // Only the first Feature is read. If any level is missing, the fallback splits into one
        // empty piece, which dropLastWhile removes, so the list is empty; "1.5,2.5" gives ["1.5",
        // "2.5"].
        return coordinates
            .split(",".toRegex())
            .dropLastWhile { it.isEmpty() }
    }
}
