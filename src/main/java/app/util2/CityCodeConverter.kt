/*
 * Rewrites legacy ward codes and names into their new values, using the oldCode/oldName and
 * newCode/newName pairs of Ward, across search conditions, geo maps, estate items, memos and
 * account profiles. Public methods run through the shared instance and call private helpers. Some
 * helpers look up one exact Ward match (convertCode, convertName), and others replace every old
 * name inside a string. City lists are changed in place and then reduced to one entry per code.
 * JSON parse errors are recorded with CrashReporter, and the input stays as it was.
 */
package app.util2

import app.endpoints.Ward
import app.estate.ui.PropertyItem
import app.listing2.AccountProfile
import app.listing2.SearchCondition
import app.realestate.core.CrashReporter
import app.search4.Symbol
import app.util3.getObjectList
import app.util3.normalizeObject
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.MyPointInfo
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so callers use the companion's instance, which keeps no state of its
 * own.
 */
class CityCodeConverter private constructor() {

    /**
     * Returns the new code of the first Ward whose oldCode matches exactly, or the input unchanged
     * when none matches.
     */
    private fun convertCode(oldCode: String): String {
        val ward = Ward.values().find { it.oldCode == oldCode }
        return ward?.newCode ?: oldCode
    }

    private fun convertName(oldName: String): String {
        val ward = Ward.values().find { it.oldName == oldName }
        return ward?.newName ?: oldName
    }

    // Rewrites the "lstCities" entry of a serialized condition with converted, de-duplicated cities.
    private fun convertCitiesJson(condition: String): String {
        try {
            // The condition is parsed here to get the converted, code-unique cities, and parsed
            // again below as a raw object so that all other keys are kept.
            val searchCondition = ConditionJsonParser.instance.parseConditionsObject(JSONObject(condition))
            CityCodeConverter.instance.dedupeConditionCities(searchCondition)
            val cities: List<Cities>? = searchCondition.cities

            val conditionObject = JSONObject(condition)
            val citiesJsonArrayBeforeConvert = conditionObject.getObjectList("lstCities")
            // Only a condition whose lstCities is non-empty is rewritten; otherwise the reparsed
            // object is returned without normalizeObject.
            if (!citiesJsonArrayBeforeConvert.isEmpty()) {
                conditionObject.remove("lstCities")
                val citiesJsonArray = JSONArray()
                // A null city list still produces an empty lstCities array.
                if (cities != null) {
                    for (item in cities) {
                        val city = JSONObject()
                        city.put("Code", item.code)
                        city.put("Name", item.name)
                        citiesJsonArray.put(city)
                    }
                }
                conditionObject.put("lstCities", citiesJsonArray)
                conditionObject.normalizeObject()
            }
            return conditionObject.toString()
        } catch (exception: JSONException) {
            CrashReporter.recordException(exception)
        }
        return condition
    }

    /**
     * Applies each Ward's old-to-new name replacement in turn to every occurrence,
     * case-sensitively, so a label holding two old ward names has both replaced.
     */
    private fun replaceLegacyNames(label: String): String {
        var result = label
        Ward.values().forEach { ward ->
            result = result.replace(ward.oldName, ward.newName, false)
        }
        return result
    }

    private fun normalizeForPrefecture(label: String, prefecture: Prefecture): String {
        return if (prefecture.equal(Prefecture.HAMAMATSU)) {
            replaceLegacyNames(label)
        } else {
            label
        }
    }

    /**
     * Converts only labels that contain the literal 浜松市; a ward name without it is left alone.
     */
    private fun normalizeHamamatsuLabel(label: String): String {
        return if (label.contains("浜松市")) {
            replaceLegacyNames(label)
        } else {
            label
        }
    }

    /**
     * Matches oldCode exactly, unlike containsKnownGeo, which matches substrings.
     */
    private fun isKnownGeoCode(geoCode: String): Boolean {
        return Ward.values().any { it.oldCode == geoCode }
    }

    // Replaces legacy codes in a comma separated code list and drops duplicates.
    private fun convertGeoCodes(geoCode: String): String {
        if (geoCode.isNullOrBlank()) return geoCode
        val list = geoCode.split(Symbol.COMMA.value).toMutableList()
        val wards = Ward.values()
        // Each element that exactly matches an oldCode is replaced in place. distinct then drops
        // repeats, so a list holding an old code and its new code ends with the new code once.
        list.forEachIndexed { index, code ->
            wards.find { it.oldCode == code }?.newCode?.let { list[index] = it }
        }
        return list.distinct().joinToString(Symbol.COMMA.value)
    }

    private fun normalizeConditionName(condition: SearchCondition) {
        condition.conditionNote = instance.normalizeHamamatsuLabel(condition.conditionNote)
    }

    private fun normalizeGeoLabel(condition: SearchCondition) {
        condition.stationName?.let {
            // Blank station names are kept, and this return leaves the whole method.
            if (it.isNullOrBlank()) return
            condition.stationName = instance.normalizeForPrefecture(it, condition.prefecture)
        }
    }

    // Converts legacy ward entries, then keeps only the first city for each code.
    private fun dedupeCities(lstCities: List<Cities>): List<Cities> {
        // Entries with a null code or name are kept but not converted. Converted entries are
        // changed in place, so the caller's Cities objects change too.
        lstCities.forEach {
            val code = it.code ?: return@forEach
            val name = it.name ?: return@forEach
            if (instance.isKnownGeoCode(code)) {
                it.code = instance.convertCode(code)
                it.name = instance.convertName(name)
            }
        }
        // distinctBy keeps the first entry for each code, in the original order.
        return lstCities.distinctBy { it.code }.toMutableList()
    }

    // Converts legacy codes in "geo" and legacy keys and names in the "label_geo" JSON of each map.
    fun convertGeoMaps(listParam: List<Map<String, String>>): List<Map<String, String>> {
        // Each map is copied into a new mutable map, so the caller's maps are not changed.
        val list = listParam.map { it.toMutableMap() }
        list.forEach {
            val geo = it["geo"] ?: ""
            if (geo.isNullOrBlank() == false) {
                // The check matches substrings, but convertGeoCodes replaces only exact list
                // elements.
                if (CityCodeConverter.instance.containsKnownGeo(geo)) {
                    it["geo"] = CityCodeConverter.instance.convertGeoCodes(geo)
                }
            }
            var labelGeo = it["label_geo"] ?: "{}"
            if (labelGeo.isNullOrBlank() == false && labelGeo != "{}") {
                try {
                    val jsonLabelGeo = JSONObject(labelGeo)
                    val jsonLabelGeoTmp = JSONObject()
                    val keys = jsonLabelGeo.keys()
                    while (keys.hasNext()) {
                        val keyGeoCode = keys.next()
                        val value = jsonLabelGeo.optString(keyGeoCode)
                        // When two legacy keys map to the same new code, the first one wins. Other
                        // keys are copied with their values unchanged.
                        if (containsKnownGeo(keyGeoCode)) {
                            val newKey = convertCode(keyGeoCode)
                            val newValue = convertName(jsonLabelGeo.optString(keyGeoCode))
                            if (!jsonLabelGeoTmp.has(newKey)) {
                                jsonLabelGeoTmp.put(newKey, newValue)
                            }
                            continue
                        }
                        jsonLabelGeoTmp.put(keyGeoCode, value)
                    }
                    // If the rebuilt object is empty, the original label_geo string is kept.
                    jsonLabelGeoTmp.toString().let {
                        if (it.isNullOrBlank() == false && it != "{}") {
                            labelGeo = it
                        }
                    }
                    it["label_geo"] = labelGeo
                } catch (exception: JSONException) {
                    CrashReporter.recordException(exception)
                }
            }
        }
        return list
    }

    fun containsKnownGeo(geoCode: String = "", geoName: String = ""): Boolean {
        return Ward.values().any { geoCode.contains(it.oldCode) || geoName.contains(it.oldName) }
    }

    /**
     * Returns true when any old ward name appears in the text, and false for null or blank text.
     */
    fun containsHamamatsu(text: String?): Boolean {
        if (text == null || text.isNullOrBlank()) return false
        Ward.values().forEach {
            if (text.contains(it.oldName)) return true
        }
        return false
    }

    /**
     * Follows the same rule as normalizeHamamatsuLabel, but it accepts and returns null.
     */
    fun convertHamamatsuLabel(label: String?): String? {
        if (label == null) return label
        var result: String = label
        if (result.contains("浜松市")) {
            Ward.values().forEach {
                result = result.replace(it.oldName, it.newName, false)
            }
        }
        return result
    }

    fun normalizeCondition(condition: SearchCondition) {
        instance.normalizeConditionName(condition)
        instance.dedupeConditionCities(condition)
    }

    fun normalizeConditionAlt(condition: SearchCondition) {
        instance.normalizeConditionName(condition)
        instance.dedupeConditionCities(condition)
    }

    /**
     * Also converts stationName first, but only when the prefecture is HAMAMATSU.
     */
    fun normalizeConditionWithLabel(condition: SearchCondition) {
        instance.normalizeGeoLabel(condition)
        instance.normalizeConditionName(condition)
        instance.dedupeConditionCities(condition)
    }

    /**
     * A null city list is left as null.
     */
    fun dedupeConditionCities(condition: SearchCondition) {
        val cities = condition.cities ?: return
        condition.cities = instance.dedupeCities(cities)
    }

    /**
     * subCategoryText is set from owner. It becomes null when owner is null or blank, and
     * otherwise holds the converted owner.
     */
    fun normalizeEstateLabel(estateInfoItem: PropertyItem) {
        estateInfoItem.subCategoryText = estateInfoItem.owner?.let {
            if (it.isNullOrBlank()) null else instance.normalizeHamamatsuLabel(it)
        }
    }

    fun normalizeEstateCities(estateInfoItem: PropertyItem) {
        val owner = estateInfoItem.owner ?: return
        // Nothing changes unless owner contains 浜松市.
        if (!owner.contains("浜松市")) return
        estateInfoItem.roomTypeValue?.let {
            if (it.isNullOrBlank()) return@let
            // areaName receives the condition JSON rebuilt from roomTypeValue.
            estateInfoItem.areaName = instance.convertCitiesJson(it)
        }
        estateInfoItem.buildingName?.let {
            if (it.isNullOrBlank()) return@let
            // Each JP_COMMA-separated part of buildingName has its old names replaced, and
            // repeated parts collapse into one.
            estateInfoItem.cityName = it.split(Symbol.JP_COMMA.value).map { ward ->
                instance.replaceLegacyNames(ward)
            }.distinct().joinToString(Symbol.JP_COMMA.value)
        }
    }

    /**
     * Converts entries the same way as dedupeCities but keeps duplicate codes, and it returns a
     * new list.
     */
    fun normalizeCities(lstCities: List<Cities>): List<Cities> {
        lstCities.forEach {
            val code = it.code ?: return@forEach
            val name = it.name ?: return@forEach
            if (instance.isKnownGeoCode(code)) {
                it.code = instance.convertCode(code)
                it.name = instance.convertName(name)
            }
        }
        return lstCities.toMutableList()
    }

    fun normalizeMemo(myPointInfo: MyPointInfo) {
        myPointInfo.memo = instance.normalizeHamamatsuLabel(myPointInfo.memo)
    }

    /**
     * Each field is replaced only when its converted value is non-blank; null fields stay null.
     */
    fun normalizeRequestHistory(requestHistoryViewItemValueObject: AccountProfile) {
        requestHistoryViewItemValueObject.nickname?.let {
            val converted = instance.normalizeHamamatsuLabel(it)
            if (!converted.isNullOrBlank()) {
                requestHistoryViewItemValueObject.nickname = converted
            }
        }
        requestHistoryViewItemValueObject.displayName?.let {
            val converted = instance.normalizeHamamatsuLabel(it)
            if (!converted.isNullOrBlank()) {
                requestHistoryViewItemValueObject.displayName = converted
            }
        }
        requestHistoryViewItemValueObject.website?.let {
            val converted = instance.normalizeHamamatsuLabel(it)
            if (!converted.isNullOrBlank()) {
                requestHistoryViewItemValueObject.website = converted
            }
        }
    }

    companion object {
        val instance: CityCodeConverter = CityCodeConverter()
    }
}
