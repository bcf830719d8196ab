/*
 * Converts between alert search conditions and the JSON used to register and list alerts. The
 * build methods turn SearchCondition lists or parameter maps into an "alerts" object. Each entry
 * is stamped with the code from SearchConditionUtil.getMyAlertCode and with fixed delivery fields.
 * The parse methods read a "ResultSet" object through JsonHelper and skip any element that fails
 * to parse. The two build methods that take a Context need one whose application context
 * implements IntentManager; otherwise the cast throws ClassCastException.
 */
package app.alert.json

import android.content.Context
import app.listing2.SearchCondition
import app.util2.SearchConditionUtil
import app.search4.AppConfig
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.views.DebugFragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AlertJsonMapper {

    fun buildAlertListJson(conditions: List<String>): JSONObject = JSONObject().apply {
        put("alerts", JSONArray().apply { conditions.forEach { put(it) } })
    }

    fun buildDeliveryJson(conditions: List<SearchCondition>, context: Context?): JSONObject {
        // Without a context the result has no "alerts" key at all, while an empty condition list
        // still gives {"alerts":{}}.
        if (context == null) return JSONObject()
        val intent = context.applicationContext as IntentManager

        val alerts = JSONObject()
        val groupedByCode: MutableMap<String, MutableList<String>> = HashMap()

        // group cities by article kind code
        conditions.forEach { cond ->
            val code = cond.articleKind.code ?: ""
            // A null article-kind code falls into the "" group and a null city name is stored as
            // "". For example, two such conditions with cities "A" and null give {"": ["A", ""]}.
            // HashMap grouping leaves the kinds in no fixed order.
            if (!groupedByCode.containsKey(code)) {
                groupedByCode[code] = mutableListOf()
            }
            groupedByCode[code]?.add(cond.cityName.orEmpty())
        }

        val likeCode: String = SearchConditionUtil.getMyAlertCode(intent)
        groupedByCode.forEach { (code, cityList) ->
            val array = JSONArray()
            try {
                cityList.forEach { city ->
                    val obj = JSONObject().apply {
                        put("deliveryAt", "0")
                        put("deliveryMask", likeCode)
                        // Release builds send a fixed value; other builds send whatever
                        // DebugFragment.helper.getDeliveryTime returns.
                        put("deliveryTime1", if (AppConfig.isRelease()) "73" else DebugFragment.helper.getDeliveryTime())
                        put("deliveryTime2", "100")
                        put("id", city)
                        put("mailType", "ym")
                    }
                    array.put(obj)
                }
                // The kind's array is attached only after all its cities are built, so a failure
                // partway leaves no partial array.
                alerts.put(code, array)
            } catch (_: JSONException) {
                // 生成に失敗した種別は追加しない
            }
        }

        return JSONObject().apply {
            put("alerts", alerts)
        }
    }

    fun buildAlertParamsJson(params: List<Map<String, String>>, context: Context?): JSONObject {
        if (context == null) return JSONObject()
        val intent = context.applicationContext as IntentManager
        val likeCode: String = SearchConditionUtil.getMyAlertCode(intent)
        val alerts = JSONObject()

        params.filter { !it["alertId"].isNullOrEmpty() }.forEach { entry ->
            val key = entry["table"]
            // Entries are grouped by their "table" value, a missing one counting as "". For
            // example, table "t" with alertIds "a1" and "a2" gives
            // {"t":[{"a1":{...}},{"a2":{...}}]}.
            if (!alerts.has(key ?: "")) {
                alerts.put(key ?: "", JSONArray())
            }
            val camArray = alerts.getJSONArray(key ?: "")
            val obj = JSONObject().apply {
                put(entry["alertId"], JSONObject().apply {
                    put("deliveryMask", likeCode)
                    put("mailType", "ym")
                    put("deliveryTime1", "73")
                    put("deliveryTime2", "100")
                    put("deliveryAt", "0")
                })
            }
            camArray.put(obj)
        }

        return JSONObject().apply {
            put("alerts", alerts)
        }
    }

    fun parseAlerts(json: JSONObject): List<SearchCondition> {
        val results = mutableListOf<SearchCondition>()
        val resultSet = JsonHelper.optJSONObject(json, "ResultSet") ?: return results
        // toArray's default mode wraps a single alert object into a one-element array, so a lone
        // alert still parses.
        val alertArray = JsonHelper.toArray(resultSet, "alerts") ?: return results

        (0 until alertArray.length()).forEach { i ->
            try {
                val obj = alertArray.getJSONObject(i)
                val condition = SearchCondition().apply {
                    cityName = JsonHelper.getStringOrEmpty(obj, "id")
                    val code = JsonHelper.getStringOrEmpty(obj, "bk")
                    articleKind = ArticleKind().apply {
                        // The first matching substring wins, so a bk of "rent_nm" gives "1", not
                        // "7". A bk matching none gives an empty code.
                        this.code = when {
                            code.contains("nm") -> "1"
                            code.contains("nh") -> "2"
                            code.contains("ld") -> "3"
                            code.contains("um") -> "4"
                            code.contains("uh") -> "5"
                            code.contains("ld") -> "6"
                            code.contains("rent") -> "7"
                            else -> ""
                        }
                    }
                    sortKey = JsonHelper.getStringOrEmpty(obj, "alertId")
                }
                results.add(condition)
            } catch (_: JSONException) {
                // ignore individual parse errors
            }
        }
        return results
    }

    fun parseAlertDetails(json: JSONObject?): Map<String, Map<String, String>> {
        val paramsMap: MutableMap<String, Map<String, String>> = HashMap()
        val resultSet = JsonHelper.optJSONObject(json, "ResultSet") ?: return paramsMap
        val resultArray = JsonHelper.toArray(resultSet, "Result") ?: return paramsMap

        (0 until resultArray.length()).forEach { i ->
            try {
                val obj = resultArray.getJSONObject(i)
                // A missing AlertId keys the entry as "", and a repeated AlertId replaces the
                // earlier entry's attributes.
                val alertId = JsonHelper.getStringOrEmpty(obj, "AlertId")
                val attrs: MutableMap<String, String> = HashMap()
                obj.keys().forEach { key -> attrs[key] = JsonHelper.getStringOrEmpty(obj, key) }
                paramsMap[alertId] = attrs
            } catch (e: Exception) {
                // ignore individual detail parse errors
            }
        }
        return paramsMap
    }
}
