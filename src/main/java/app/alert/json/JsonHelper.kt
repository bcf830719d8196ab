/*
 * Null-tolerant helpers for org.json values, and for cutting raw JSON text with string and regex
 * splits. Most getters return a default instead of throwing when the object is null, the key or
 * index is missing, or the value has the wrong type. The default is null, false, 0, an empty
 * string or an empty array. toArray hands non-array values to the private wrap and collect helpers
 * according to its mode number. The text helpers cut around "Count" markers and trailing
 * characters; removeSuffix is reused by extractItemsBeforeCount and trimCountAt.
 */
package app.alert.json

import app.util2.StringUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonHelper {
    // general ---------------------------------------------------------------------------------
    fun getSegmentBeforeKey(json: String?, key: String): String {
        if (json.isNullOrEmpty() || key.isEmpty()) {
            return json.orEmpty()
        }
        // key is compiled as a regular expression, so metacharacters act as patterns. Kotlin's
        // split keeps trailing empty pieces, hence the drop. For example, "a,b,c" with "," gives
        // "a", while "a," leaves one piece and is returned whole.
        val res = Regex(key).split(json, 0).dropLastWhile { it.isEmpty() }
        return if (res.size > 1) res[0] else json
    }

    fun extractItemsBeforeCount(json: String): String {
        if (json.isEmpty()) return json
        // The marker includes the leading comma, so the kept part never ends in that comma. Text
        // such as {"Count":1}, with no comma before the marker, comes back unchanged.
        val res = Regex(",\"Count\":").split(json, 0).dropLastWhile { it.isEmpty() }
        return if (res.size > 1) removeSuffix(res[0], "},") else json
    }

    fun removeSuffix(json: String?, key: String): String {
        if (json.isNullOrEmpty() || key.isEmpty()) {
            return json.orEmpty()
        }
        var res = json
        // Same as an endsWith check. A key longer than json never matches.
        if (json.endsWith(key)) {
            res = json.substring(0, json.length - key.length)
        }
        return res
    }

    fun trimTrailingChars(json: String?, key1: String, key2: String, key3: String?): String {
        if (json.isNullOrEmpty() || key1.isEmpty()) {
            return json.orEmpty()
        }
        var endFlg = -1
        for (i in json.length - 1 downTo 0) {
            // Each key is compared with a one-character substring, so only keys of length 1 can
            // match. For example, "abc,,}" with key1 "," and key2 "}" records 5, 4 and 3, stops at
            // "c" and returns "abc".
            val target = json.substring(i, i + 1)
            if (key1 != target) {
                if (key2.isNotEmpty() && key2 == json.substring(i, i + 1)) {
                    endFlg = i
                    continue
                }
                if (!key3.isNullOrEmpty() && key3 == json.substring(i, i + 1)) {
                    endFlg = i
                    continue
                }
                break
            }
            endFlg = i
        }
        return when {
            // An index of 0 means every character matched, so the result is empty. An index of -1
            // means the last character matched no key, so json is returned unchanged.
            endFlg > 0 -> json.substring(0, endFlg)
            endFlg == 0 -> ""
            else -> json
        }
    }

    // get --------------------------------------------------------------------------------------
    fun optArray(json: JSONObject?, key: String): JSONArray {
        // Unlike optJSONArray, a missing key or a non-array value yields an empty array, never
        // null.
        val value = if (json != null && json.has(key)) try {
            json.get(key)
        } catch (e: JSONException) {
            null
        } else {
            null
        }
        return value as? JSONArray ?: JSONArray()
    }

    fun optJSONArray(json: JSONObject?, key: String): JSONArray? = json?.optJSONArray(key)

    fun optBoolean(json: JSONObject?, key: String): Boolean {
        var result = false
        if (json != null && json.has(key)) {
            try {
                result = json.getBoolean(key)
            } catch (e: JSONException) {
            }
        }
        return result
    }

    fun optDouble(json: JSONObject?, key: String): Double {
        return json?.optDouble(key, 0.0) ?: 0.0
    }

    fun optObject(array: JSONArray?, index: Int): JSONObject? {
        if (array == null || index < 0 || array.length() <= index) {
            return null
        }
        var json: Any? = null
        try {
            json = array.get(index)
        } catch (e: JSONException) {
        }
        return json as? JSONObject
    }

    fun optString(array: JSONArray?, index: Int): String? {
        var result: String? = null
        if (array != null && index >= 0 && array.length() > index) {
            try {
                result = array.getString(index)
            } catch (e: JSONException) {
            }
        }
        return result
    }

    fun optInt(json: JSONObject?, key: String): Int {
        var result = 0
        if (json != null) {
            result = json.optInt(key, 0)
        }
        return result
    }

    /**
     * Returns the value under key as a JSONArray; otherwise the mode decides. Mode 1 wraps an
     * object, 2 collects an object's values, 3 wraps any non-null value, and any other number
     * gives null. For example, {"a":{"x":1}} read at "a" gives [{"x":1}] in mode 1 and [1] in mode
     * 2. A string value gives null in modes 1 and 2 but a one-element array in mode 3. A missing
     * key gives null in every mode.
     */
    fun toArray(json: JSONObject?, key: String, elementConvertExecuteType: Int = 1): JSONArray? {
        val value = if (json != null && json.has(key)) {
            try {
                json.get(key)
            } catch (e: JSONException) {
                null
            }
        } else {
            null
        }
        val array = value as? JSONArray
        return if (array != null) {
            array
        } else {
            when (elementConvertExecuteType) {
                1 ->                     // wrap a JSONObject in a JSONArray
                    wrapObjectInArray(value)
                2 ->                     // collect the values of a JSONObject into a JSONArray
                    collectObjectValues(value)
                3 ->                     // wrap any non-null value in a JSONArray
                    wrapValueInArray(value)
                else ->                     // don't convert
                    null
            }
        }
    }

    fun optJSONObject(json: JSONObject?, key: String): JSONObject? {
        val value = if (json != null && json.has(key)) {
            try {
                json.get(key)
            } catch (e: JSONException) {
                null
            }
        } else {
            null
        }
        return value as? JSONObject
    }

    fun getStringOrNull(json: JSONObject?, key: String): String? {
        var value: String? = null
        if (json != null && json.has(key)) {
            try {
                value = json.getString(key)
            } catch (e: JSONException) {
            }
        }
        return value
    }

    fun getStringOrEmpty(json: JSONObject?, key: String): String {
        var value: String? = null
        if (json != null && json.has(key)) {
            try {
                value = json.getString(key)
            } catch (e: JSONException) {
            }
        }
        // A value read as the text "null" becomes "", as does a missing or unreadable value;
        // getStringOrNull keeps that text as is.
        return if (value == "null") "" else value.orEmpty()
    }

    fun getSafeString(json: JSONObject?, key: String): String {
        return StringUtils.normalizeOrEmpty(getStringOrEmpty(json, key))
    }

    fun getIntString(json: JSONObject?, key: String): String {
        var value: String? = null
        if (json != null && json.has(key)) {
            try {
                value = json.getString(key)
            } catch (e: JSONException) {
            }
        }
        return StringUtils.toIntOrDefault(value, 0).toString()
    }

    // "Count": で分割し、末尾から(num+1)番目の要素から "}" を除いて "Count": を付け直す
    // lastFlg=false の場合は最後の要素を対象とする
    fun trimCountAt(json: String, num: Int, lastFlg: Boolean): String {
        if (json.isEmpty()) return json
        val digit = if (lastFlg) num else 0
        var res = json
        val targetStrs = Regex("\"Count\":").split(json, 0).dropLastWhile { it.isEmpty() }
        // Needs at least one marker and an in-range target; otherwise json comes back unchanged.
        // For example, {"A":{"Count":1},"B":{"Count":2}} splits into three pieces. With lastFlg
        // false the last piece "2}}" loses its braces, giving "Count":2 with the marker's quotes.
        if (targetStrs.size > 1 && targetStrs.size - (digit + 1) >= 0) {
            val strElements = targetStrs[targetStrs.size - (digit + 1)]
            // Every closing brace in the piece is removed, not only trailing ones. A trailing
            // comma is trimmed after the marker is put back.
            res = Regex("\\}").replace(strElements, "")
            val key = "\"Count\":"
            res = key + res
            res = removeSuffix(res, ",")
        }
        return res
    }

    fun hasObject(json: JSONObject?, key: String): Boolean {
        val value = if (json != null && json.has(key)) {
            try {
                json.get(key)
            } catch (e: JSONException) {
                null
            }
        } else {
            null
        }
        return value is JSONObject
    }

    // private ----------------------------------------------------------------------------------
    private fun wrapObjectInArray(value: Any?): JSONArray? {
        val obj = value as? JSONObject
        return if (obj != null) {
            val arr = JSONArray()
            arr.put(obj)
            arr
        } else {
            null
        }
    }

    /**
     * Copies the object's values in key iteration order, skipping any that cannot be read; a
     * non-object value gives null.
     */
    private fun collectObjectValues(value: Any?): JSONArray? {
        val obj = value as? JSONObject
        return if (obj != null) {
            val arr = JSONArray()
            for (s in obj.keys().asSequence()) {
                var item: Any? = null
                try {
                    item = obj[s]
                } catch (e: JSONException) {
                }
                if (item != null) {
                    arr.put(item)
                }
            }
            arr
        } else {
            null
        }
    }

    private fun wrapValueInArray(value: Any?): JSONArray? {
        var result: JSONArray? = null
        if (value != null) {
            result = JSONArray()
            result.put(value)
        }
        return result
    }
}
