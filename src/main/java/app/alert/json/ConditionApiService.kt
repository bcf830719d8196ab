package app.alert.json

import android.content.Context
import app.endpoints.DeliveryType
import app.listing2.SearchCondition
import app.util2.ConditionJsonParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON of the personal condition API ({"conditions": [...]}) and of the alert API answers
 * ({"ResultSet": {"alerts": [...], "Result": [...]}}).
 */
object ConditionApiService {

    /** Saved conditions as the condition API takes them: kind, name and the condition JSON. */
    fun toApiConditions(conditions: List<SearchCondition>, context: Context?): JSONObject {
        val array = JSONArray()
        for (condition in conditions) {
            array.put(JSONObject().apply {
                put("bk", condition.articleKind.code ?: "")
                put("name", condition.keyword)
                put("condition", ConditionJsonParser.buildSearchConditionJson(condition, false))
            })
        }
        return JSONObject().put("conditions", array)
    }

    /** The server ids (cityName) of the conditions to delete, with their kind. */
    fun toConditionsByKind(conditions: List<SearchCondition>): JSONObject {
        val array = JSONArray()
        for (condition in conditions) {
            array.put(JSONObject().put("id", condition.cityName ?: "").put("bk", condition.articleKind.code ?: ""))
        }
        return JSONObject().put("conditions", array)
    }

    /** Stored conditions keep the server id in areaCode. */
    fun toConditionsByArticleKind(conditions: List<app.search.SearchCondition>): JSONObject {
        val array = JSONArray()
        for (condition in conditions) {
            array.put(JSONObject().put("id", condition.areaCode ?: ""))
        }
        return JSONObject().put("conditions", array)
    }

    /**
     * Each ResultSet.Result entry as a map of its string values. The condition API lists the
     * registered conditions themselves in ResultSet.conditions: an entry's Id brings in the fields
     * of the condition with that id (kind, name, condition JSON).
     */
    fun parseConditionMaps(json: JSONObject): List<Map<String, String>> {
        val result = ArrayList<Map<String, String>>()
        val resultSet = JsonHelper.optJSONObject(json, "ResultSet")
        val array = JsonHelper.toArray(resultSet, "Result") ?: return result
        val conditions = JsonHelper.optJSONArray(resultSet, "conditions")
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val map = HashMap<String, String>()
            val id = JsonHelper.getStringOrNull(obj, "Id")
            val condition = (0 until (conditions?.length() ?: 0)).mapNotNull { conditions?.optJSONObject(it) }
                .firstOrNull { id != null && it.optString("id") == id }
            condition?.keys()?.forEach { key -> map[key] = JsonHelper.getStringOrEmpty(condition, key) }
            obj.keys().forEach { key -> map[key] = JsonHelper.getStringOrEmpty(obj, key) }
            result.add(map)
        }
        return result
    }

    /** The registered conditions in answer order; cityName is the server id. */
    fun parseConditions(json: JSONObject): List<SearchCondition> {
        return parseConditionMaps(json).map { map ->
            SearchCondition().apply { cityName = map["Id"] ?: map["id"] ?: "" }
        }
    }

    /** The delivery mask of the first registered alert, NONE when there is none. */
    fun getDeliveryMask(json: JSONObject?): String {
        val alerts = JsonHelper.toArray(JsonHelper.optJSONObject(json, "ResultSet"), "alerts")
        val first = JsonHelper.optObject(alerts, 0) ?: return DeliveryType.NONE.mask
        return JsonHelper.getStringOrNull(first, "deliveryMask") ?: DeliveryType.NONE.mask
    }
}
