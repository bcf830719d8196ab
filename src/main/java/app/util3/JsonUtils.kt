/*
 * Converts org.json values into a canonical shape: objects are rebuilt with sorted keys, nested
 * objects are normalized recursively, and arrays under a fixed set of keys are normalized so
 * numbers become strings and embedded JSON text becomes objects or arrays.
 */
@file:JvmName("JsonUtils")

package app.util3

import app.extensions.isBraced
import app.extensions.isBracketed
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun JSONObject.getObjectList(name: String): List<JSONObject> {
    // A missing or non-array value gives an empty list, and non-object elements are dropped.
    return optJSONArray(name)?.toTypedList<Any>()?.filterIsInstance<JSONObject>() ?: emptyList()
}

/**
 * [348, 1234, 5678, 9012] のような配列の場合、各要素を文字列にしたJSONArrayを返す
 * ["A", "B"] のような配列の場合、文字列のままのJSONArrayを返す
 * [{json},{json2},{json3}]のような単一の配列の場合、そのままJSONObjectのまま返す
 */
fun JSONArray.normalizeArray(): JSONArray {
    val iterable = this.toList()

    // The receiver itself is returned, not a copy.
    if (iterable.size <= 1) {
        // アイテムが存在しない or 1つのみの場合は正規化の必要ない
        return this
    }
    val normalizedArray = JSONArray()

    // toString always gives a String, so only toIntOrNull filters: if any element reads as an Int,
    // only those elements are kept, e.g. [348, "x", 12] becomes ["348", "12"].
    val numbers = iterable
        .mapNotNull { it.toString() as? String }
        .mapNotNull { it.toIntOrNull() }
    if (numbers.isNotEmpty()) {
        numbers.toList().forEach {
            normalizedArray.put(it.toString())
        }
        return normalizedArray
    }

    val strs = iterable
        .mapNotNull { it.toString() as? String }
    // Elements that isBraced or isBracketed accepts are reparsed as a JSONObject or JSONArray;
    // text that fails to parse is left out of the result.
    if (strs.isNotEmpty()) {
        strs.toList().forEach {
            try {
                if (it.isBraced) {
                    normalizedArray.put(JSONObject(it))
                } else if (it.isBracketed) {
                    normalizedArray.put(JSONArray(it))
                } else {
                    normalizedArray.put(it)
                }
            } catch (e: JSONException) {
                // nop
            }
        }
        return normalizedArray
    }

    iterable.forEach { obj: Any? ->
        normalizedArray.put(
            when (obj) {
                is JSONArray -> obj.normalizeArray()
                is JSONObject -> obj.normalizeObject()
                else -> obj
            }
        )
    }
    return normalizedArray
}

/**
 * キーをソートしてコピーし、以下のリストに含まれるキーの配列は正規化、JSONObjectは再帰的に正規化する
 */
fun JSONObject.normalizeObject(): JSONObject {
    val obj = JSONObject()
    // Only arrays under these keys are normalized; arrays under other keys are copied unchanged.
    val list = listOf(
        "rl",
        "rl_dtl",
        "rl_dtl_distribute",
        "group",
        "p_und_flg",
        "rl_und_flg",
        "rl_dtl_und_flg",
        "lstLineStations",
        "srf",
        "kind",
        "query",
        "po",
        "structure_type",
        "structure_type_dtl",
        "p",
        "lstConditions",
        "cc",
    )

    keys().asSequence().sorted()
        .map { it to get(it) }
        .forEach {
            when (it.second) {
                is JSONArray -> if (list.contains(it.first)) {
                    obj.put(it.first, (it.second as JSONArray).normalizeArray())
                } else {
                    obj.put(it.first, it.second)
                }
                is JSONObject -> obj.put(it.first, (it.second as JSONObject).normalizeObject())
                else -> obj.put(it.first, it.second)
            }
        }
    return obj
}

private fun JSONArray.toList(): List<Any> {
    return (0 until length()).mapNotNull { get(it) }
}

fun <T> JSONArray.toTypedList(): List<T> {
    // Because T is erased, the cast is unchecked and lets every element through, so callers such
    // as getObjectList must filter the real type themselves.
    return this.toList().mapNotNull { it as? T }
}
