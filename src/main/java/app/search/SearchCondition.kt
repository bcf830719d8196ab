/*
 * Holds a saved search condition and reduces its conditionJson to a fingerprint string, so that
 * conditions differing only in labels or derived fields give the same result. toNormalizedJson
 * parses the stored JSON and passes it to toQueryString, which runs normalizeCondition on a copy
 * and then normalizeObject, and hashes the result with CipherHelper.hashSha256. normalizeCondition
 * recomputes searchKind from the kind SearchHelper resolves, deletes display names, the save name
 * and several tmpItem keys. It then drops map, station or rent fields depending on the condition.
 */
package app.search

import app.endpoints.EstateCategory
import app.endpoints.SearchKindType
import app.extensions.optStringOrNull
import app.search3.SearchHelper
import app.util2.CipherHelper
import app.util2.StringUtils
import app.util3.anyNotBlank
import app.util3.getObjectList
import app.util3.normalizeObject
import org.json.JSONException
import org.json.JSONObject

class SearchCondition {
    var saveName: String? = null
    var sortKey: String? = null
    var conditionJson: String? = null
    var prefecture: String? = null
    var areaCode: String? = null
    var areaName: String? = null
    var stationName: String? = null
    var stationCode: String? = null
    var lineName: String? = null
    var searchKeyword: String? = null
    var cityList: String? = null
    var mapType: String? = null

    fun hasSearchKeyword(): Boolean {
        // True only for a non-null, non-empty keyword; a keyword of spaces still counts.
        return searchKeyword != null && searchKeyword!!.isNotEmpty()
    }

    /**
     * A null conditionJson is treated as "{}". Malformed JSON throws JSONException here, outside
     * the catch in toQueryString.
     */
    fun toNormalizedJson(): String? = toQueryString(JSONObject(conditionJson ?: "{}"))


    companion object ConditionJsonConverter {

        fun toQueryString(conditionJsonObject: JSONObject?): String? {

            // A null object yields null rather than a hash.
            if (conditionJsonObject == null) return null

            // 正規化
            val normalised = try {
                // Serialising and reparsing means normalizeCondition edits a fresh copy, and the
                // caller's object is left unchanged.
                normalizeCondition(conditionJsonObject.toString()).normalizeObject()
            } catch (e: JSONException) {
                // Every condition that fails normalisation maps to the hash of an empty object, so
                // such conditions all compare equal.
                JSONObject()
            }

            return CipherHelper.hashSha256(normalised.toString())

        }

        private fun hasViewedMapBounds(json: JSONObject?): Boolean {
            // True when searchByViewedMapLatLon is an object and anyNotBlank finds at least one of
            // its four bounds filled.
            val vm = json?.optJSONObject("searchByViewedMapLatLon") ?: return false
            return anyNotBlank(
                vm.optStringOrNull("lat_max"),
                vm.optStringOrNull("lat_min"),
                vm.optStringOrNull("lon_max"),
                vm.optStringOrNull("lon_min")
            )
        }

        private fun normalizeCondition(conditionJson: String?): JSONObject {

            if (null == conditionJson) return JSONObject()

            JSONObject(conditionJson).apply {

                val searchKindObject = this.optJSONObject("searchKind")
                // Read before searchKind is rewritten, so the station-map check further down sees
                // the original code. get throws JSONException if searchKind lacks Code.
                val prevKindCode = searchKindObject?.get("Code")
                val searchKindCode = resolveSearchType(conditionJson)?.code
                when (searchKindCode) {
                    // A detail-condition kind drops searchKind entirely. Any other result replaces
                    // it with {"Code": resolved code}, and a null code leaves an empty object,
                    // because put with null removes the key.
                    SearchKindType.SEARCH_DETAIL_CONDITION.code -> {
                        this.remove("searchKind")
                    }
                    else -> {
                        val searchKindNew = JSONObject().apply { put("Code", resolveSearchType(conditionJson)?.code) }
                        put("searchKind", searchKindNew)
                    }
                }
                // The save name is a user label and must not change the fingerprint.
                remove("saveName")

                optJSONObject("otherCriteria")?.optJSONObject("tmpItem")?.apply {
                    remove("trans_or")
                    remove("oaza")
                    remove("group")
                    remove("sort")
                    remove("ag_flg")
                    remove("gr_flg")
                }
                // Names are removed but codes are kept, so renamed prefectures, cities or stations
                // still hash the same.
                optJSONObject("prefecture")?.remove("Name")
                optJSONObject("articleKind")?.remove("Name")

                getObjectList("lstCities")
                    .forEach { it.remove("Name") }

                // Oaza entries also lose RawGovernmentCode.
                getObjectList("lstOazas")
                    .forEach {
                        it.remove("Name")
                        it.remove("RawGovernmentCode")
                    }

                getObjectList("lstLineStations")
                    .forEach { obj ->
                        obj.optJSONObject("company")?.remove("Name")
                        obj.optJSONObject("line")?.remove("Name")
                        obj.optJSONObject("station")?.remove("Name")
                    }

                // When viewed-map bounds are set, the prefecture and center point are dropped from
                // the fingerprint.
                if (hasViewedMapBounds(this)) {
                    stripMapFields()
                }

                // Compares against the kind stored before the rewrite; for example, a condition
                // saved as station-map loses each station's PointLat and PointLon.
                if (prevKindCode == SearchKindType.SEARCH_STATION_MAP.code) {
                    stripStationCoordinates()
                }
                // Uses the freshly resolved kind, unlike the check above.
                if (searchKindCode == SearchKindType.SEARCH_STATION.code) {
                    stripStationFields()
                }
                // Runs for every condition, after the kind-specific stripping.
                stripRentFlag()
            }.let { newConditionJson ->
                return newConditionJson
            }
        }

        private fun JSONObject.stripRentFlag() {
            // A missing articleKind or a non-string Code returns early. An articleKind without
            // Code makes get throw, which toQueryString turns into the empty-object hash.
            val articleKindCode = this.optJSONObject("articleKind")?.get("Code") as? String
            if (articleKindCode == null) {
                return
            }
            // rentFlg is removed only when EstateCategory.isRentCode accepts the article kind
            // code.
            if (EstateCategory.isRentCode(articleKindCode)) {
                this.optJSONObject("otherCriteria")?.remove("rentFlg")
            }
        }

        private fun JSONObject.stripMapFields() {
            remove("searchByViewedMapLatLon")
            remove("prefecture")
            remove("centerGeoPointLat")
            remove("centerGeoPointLon")
            // A missing near-address field is left absent.
            val mapNearAddress = this.optStringOrNull("searchByMapNearAddress") ?: return
            // The address is rewritten in place with its normalised form.
            val mapNearAddressNew = StringUtils.normalizeAddress(mapNearAddress)
            put("searchByMapNearAddress", mapNearAddressNew)
        }

        private fun JSONObject.stripStationFields() {
            remove("prefecture")
            remove("areaStationSelectMap")
            // Line-station entries keep line and station but lose their whole company object.
            getObjectList("lstLineStations")
                .forEach { obj ->
                    obj.remove("company")
                }
        }

        // Besides the prefecture, only the station coordinates are removed; the station's code and
        // other fields stay.
        private fun JSONObject.stripStationCoordinates() {
            remove("prefecture")
            getObjectList("lstLineStations")
                .forEach { obj ->
                    obj.optJSONObject("station")?.remove("PointLat")
                    obj.optJSONObject("station")?.remove("PointLon")
                }
        }

        private fun resolveSearchType(conditionJson: String?): SearchKindType? {
            // The kind is decided from the number of cities and line stations, the three
            // commuting-time strings and the keyword. A malformed string throws JSONException.
            conditionJson?.let { conditionJson ->
                JSONObject(conditionJson).let { json ->
                    return SearchHelper.resolveSearchType(
                        areaCount = json.getObjectList("lstCities").size,
                        stationCount = json.getObjectList("lstLineStations").size,
                        cmtFromStr = json.optJSONObject("commutingTime")?.optStringOrNull("cmtFrom"),
                        cmtToStr = json.optJSONObject("commutingTime")?.optStringOrNull("cmtTo"),
                        stCmtStr = json.optJSONObject("commutingTime")?.optStringOrNull("stCmt"),
                        keyword = json.optStringOrNull("keyword")
                    )
                }
            }
            // Reached only when conditionJson is null.
            return null
        }

    }
}
