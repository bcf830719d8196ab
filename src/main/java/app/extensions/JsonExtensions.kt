/*
 * Lenient readers over org.json objects. Most give null when a key is missing, null-valued or of
 * the wrong type. Object readers convert the JSON text with Gson. toList and toMap turn nested
 * arrays and objects into plain lists and maps, recursively.
 */
package app.extensions

import app.alert.json.JsonHelper
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.sequences.asSequence

fun JSONObject.optJSONObjectOrNull(key: String): JSONObject? {
    return try {
        if (this.has(key)) this.getJSONObject(key) else null
    } catch (e: JSONException) {
        null
    }
}

fun JSONObject.hasNonNullValue(key: String): Boolean {
    return has(key) && !isNull(key)
}

/**
 * The value is read as a string, so 5 or "5" gives 5, while 5.5 or "abc" gives null.
 */
fun JSONObject.optInteger(key: String): Int? {
    return try {
        if (has(key) && !isNull(key)) getString(key).toIntOrNull() else null
    } catch (e: JSONException) {
        null
    }
}

fun JSONObject.optJSONObjectList(key: String): List<JSONObject>? {
    val jsonArray = JsonHelper.optJSONArray(this, key) ?: return null
    val result = mutableListOf<JSONObject>()
    // Elements are not checked, so one that is not an object throws JSONException out of this
    // call.
    for (i in 0 until jsonArray.length()) {
        result.add(jsonArray.getJSONObject(i))
    }
    return result
}

fun <T> JSONObject.toObject(clazz: Class<T>): T? {
    return try {
        // A new Gson instance is built on each call. JsonSyntaxException is a subtype of
        // JsonParseException, so it is caught below.
        GsonBuilder().create().fromJson(this.toString(), clazz)
    } catch (e: JSONException) {
        null
    } catch (e: JsonParseException) {
        null
    }
}

fun <T> JSONObject.getObjectList(clazz: Class<T>, key: String): ArrayList<T>? {

    val objectList = this.optJSONObjectList(key) ?: return null
    val objects = ArrayList<T>()
    for (i in objectList.indices) {
        // Elements that Gson rejects are dropped, so the list can be shorter than the array.
        objectList[i].toObject(clazz)?.let { objects.add(it) }
    }
    return objects
}

fun <T> JSONObject.optList(key: String): List<T>? {
    val array = JsonHelper.optJSONArray(this, key) ?: return null
    val list = mutableListOf<Any?>()
    for (i in 0 until array.length()) {
        list.add(array.get(i))
    }
    // Elements stay raw org.json values. The cast is unchecked, so a wrong T fails only where an
    // element is used.
    @Suppress("UNCHECKED_CAST")
    return list.filterNotNull() as List<T>
}

fun JSONObject.optStringOrNull(key: String): String? {
    return try {
        if (has(key) && !isNull(key)) getString(key) else null
    } catch (e: JSONException) {
        null
    }
}

fun JSONArray.toList(): List<Any?> {
    return (0 until this.length()).map { index ->
        when (val item = this.get(index)) {
            // org.json marks null with the NULL sentinel, which becomes a real null here and in
            // toMap.
            JSONObject.NULL -> null
            is JSONObject -> item.toMap()
            is JSONArray -> item.toList()
            else -> item
        }
    }
}

fun JSONObject.toMap(): Map<String, Any> {
    return this.keys().asSequence().associateWith { key ->
        when (val value = this.get(key)) {
            JSONObject.NULL -> null
            is JSONArray -> value.toList()
            is JSONObject -> value.toMap()
            else -> value
        }
    } as Map<String, Any>
}
