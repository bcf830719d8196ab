/*
 * Requests per-area property counts for cities and turns the nested reply (Location, prefecture,
 * group, geo and oaza levels) into GeoValueObject lists for an OazaListener. requestOazas records
 * the estate type in mode, and parseResponse reads that field to pick the JSON tag and to decide
 * whether raw government codes are kept. A response is therefore read with the type of the latest
 * request. A null response or any parsing exception yields an empty list, and request failures go
 * to onError.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.endpoints.ApiUrls
import app.endpoints.ApiType
import app.endpoints.EstateType
import app.extensions.getObjectList
import app.listing.OazaListener
import app.listing2.GeoValueObject
import app.listing2.OazaValueObject
import app.search4.Symbol
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.GeoEntity
import jp.co.weltalin.android.realestate.managers.entity.GroupEntity
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.LocationEntity
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.PrefectureEntity
import org.json.JSONObject

/**
 * Fetch Oazas of prefecture/city
 */
class OazaApiService(private val mContext: Context?, private val listener: OazaListener) : ApiRequest(mContext) {
    /**
     * Written only by requestOazas; it stays null until the first request, so a response before
     * then is parsed as non-rental.
     */
    private var mode: EstateType? = null

    override fun parseResponse(response: JSONObject?) {
        var results: List<GeoValueObject> = ArrayList()
        if (response == null) {
            listener.onResult(results)
            return
        }
        try {
            val oazaTag = if (mode == EstateType.RENTAL) "Locations" else "Location"
            // A missing ResultSet or Result gives an empty list rather than an error.
            val locationEntities = response.optJSONObject("ResultSet")?.optJSONObject("Result")?.getObjectList(LocationEntity::class.java, oazaTag) ?: emptyList()
            val prefectures: MutableList<PrefectureEntity> = ArrayList()
            // This loop and the next two flatten one level each, keeping reply order in the final
            // geo list.
            for (locationEntity in locationEntities) {
                prefectures.addAll(locationEntity.prefectures)
            }
            val groups: MutableList<GroupEntity> = ArrayList()
            for (prefectureEntity in prefectures) {
                groups.addAll(prefectureEntity.groups)
            }
            val geoEntities: MutableList<GeoEntity> = ArrayList()
            for (groupEntity in groups) {
                geoEntities.addAll(groupEntity.geos)
            }
            val geoValues: MutableList<GeoValueObject> = ArrayList()
            for (geoEntity in geoEntities) {
                val oazaValues: MutableList<OazaValueObject> = ArrayList()
                val geoValueObject = GeoValueObject()
                geoValueObject.governmentCode = geoEntity.governmentCode
                geoValueObject.name = geoEntity.name
                geoValueObject.prefixName = geoEntity.prefixName
                // Counts that are not digits only, such as "1,200", are replaced by "0". Any
                // exception in this loop leaves results empty, because results is assigned only
                // after every geo is built.
                geoValueObject.count = if (TextUtils.isDigitsOnly(geoEntity.count)) geoEntity.count else "0"
                for (oazaEntity in geoEntity.oazas) {
                    val oazaValueObject = OazaValueObject()
                    oazaValueObject.governmentCode = oazaEntity.governmentCode
                    // rental results also carry the raw government code
                    if (mode == EstateType.RENTAL) {
                        oazaValueObject.rawGovernmentCode = oazaEntity.rawGovernmentCode
                    }
                    oazaValueObject.name = oazaEntity.name
                    oazaValueObject.count = if (TextUtils.isDigitsOnly(oazaEntity.count)) oazaEntity.count else "0"
                    oazaValues.add(oazaValueObject)
                }
                geoValueObject.oazas = oazaValues.toList()
                geoValues.add(geoValueObject)
            }
            results = geoValues.toList()
        } catch (ignored: Exception) {
        }
        listener.onResult(results)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result)
    }

    fun requestOazas(
        cities: List<Cities>?,
        lineStations: List<LineStations>?,
        criteria: OtherCriteria?,
        geoCodes: List<String>?,
        keyword: String,
        type: EstateType?,
        fromFav: Boolean
    ) {
        val params: MutableMap<String, String> = HashMap()
        // The builder helpers run first, so the fixed keys assigned below override any same key
        // they put into params.
        ApiParamBuilder.addGroupId(params, context, fromFav)
        ApiParamBuilder.putLineStations(
            lineStations,
            params,
            if (type == EstateType.RENTAL) ApiType.RENTAL_API else ApiType.USED_API
        )
        ApiParamBuilder.addKeywordSearchParams(params, context, criteria, geoCodes, keyword, fromFav)
        // Must be set before the request goes out, because parseResponse reads it.
        mode = type
        params["url"] = if (type == EstateType.RENTAL) ApiUrls.RENT_COUNT_PROPERTY_API_URL.toString() else ApiUrls.BUY_COUNT_BUILD_API_URL.toString()
        params["output"] = "json"
        // Uses the prefecture code from intentManager, or an empty string when it or its
        // prefecture is null.
        params["pf"] = intentManager?.prefecture?.code ?: ""
        params["appid"] = "YOUR_APP_ID"
        params["ag_flg"] = "1"
        params["type"] = "oaza"
        params[".src"] = "rest_app_android"
        // A null or empty cities argument falls back to intentManager's cities.
        val definiteCities: List<Cities>? = cities?.takeIf { it.any() } ?: intentManager?.cities
        // Rental requests send only the first city code. Other requests send every code joined by
        // HALF_WIDTH_SPACE, so codes A and B give just A for rental and A, separator, B otherwise.
        // With no cities, geo is empty.
        params["geo"] =
            if (mode == EstateType.RENTAL) {
                definiteCities?.firstOrNull()?.code.orEmpty()
            } else {
                definiteCities?.map { it.code }
                    ?.joinToString(separator = Symbol.HALF_WIDTH_SPACE.value)
                    .orEmpty()
            }
        createJsonObjectRequest(params)
    }

    override fun getApiName(): String {
        return OazaApiService::class.java.simpleName
    }
}
