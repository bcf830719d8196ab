/*
 * Turns a push payload that carries a notification entry into one flat JSON object of string
 * values. It recurses through nested objects and through string fields that themselves hold a JSON
 * object. flattenPayload is the entry point, flattenLegacyPayload owns the result map, and
 * flattenJson fills it, with a later key overwriting an earlier one of the same name.
 */
package app.util2

import app.extensions.hasNonNullValue
import org.json.JSONException
import org.json.JSONObject

object PushPayloadUtils {

    private val TAG = PushPayloadUtils::class.java.simpleName

    private fun flattenLegacyPayload(json: JSONObject): JSONObject {
        val result = mutableMapOf<String, Any>()
        flattenJson(result, json, "")
        return JSONObject(result as Map<*, *>)
    }

    /**
     * Only the prefix "big_text" changes key names: direct non-object children of a big_text
     * object become big_text_<key>, and every other value keeps its bare key. For example,
     * {"notification":{"title":"T","big_text":{"title":"B"}}} yields title=T and big_text_title=B.
     */
    private fun flattenJson(result: MutableMap<String, Any>, json: JSONObject, prefix: String) {
        json.keys().forEach { key ->
            val value = json.get(key)
            when (value) {
                is JSONObject -> {
                    if (key == "big_text") {
                        flattenJson(result, value, "big_text")
                    } else {
                        // 1周目の階層はkeyだけ設定
                        flattenJson(result, value, key)
                    }
                }
                is String -> {
                    try {
                        // A string that parses as a JSON object is unpacked with an empty prefix,
                        // which lifts its fields to the top level, so "{\"id\":5}" adds id="5".
                        flattenJson(result, JSONObject(value), "")
                    } catch (e: JSONException) {
                        if (prefix == "big_text") {
                            val newKey = if (prefix.isNotEmpty()) "${prefix}_$key" else key
                            result[newKey] = value
                        } else {
                            result[key] = value
                        }
                    }
                }
                else -> {
                    // Numbers, booleans and arrays are stored as their toString text.
                    if (prefix == "big_text") {
                        val newKey = if (prefix.isNotEmpty()) "${prefix}_$key" else key
                        result[newKey] = value.toString()
                    } else {
                        result[key] = value.toString()
                    }
                }
            }
        }
    }

    /*
    階層化されたJsonラッパー構造を解除し、フラットな構造へ変換する
    notificationを含まない場合や不正なJsonの場合は、元の文字列を返却する
     */
    fun flattenPayload(jsonPayloadStr: String): String {
        // Invalid JSON is logged and, like a payload without notification, returned as the
        // original string.
        try {
            val jsonPayload = JSONObject(jsonPayloadStr)
            if (jsonPayload.hasNonNullValue("notification")) {
                val flattenedJson = flattenLegacyPayload(jsonPayload)
                return flattenedJson.toString()
            }
        } catch (e: JSONException) {
            //不正なJsonが送られてきた場合は異常フローへ合流
            AnalyticsLogger.instance.logError(TAG, "Error when handle Payload", e)
        }
        return jsonPayloadStr
    }
}
