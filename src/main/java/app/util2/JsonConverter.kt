package app.util2

import org.json.JSONArray
import org.json.JSONObject

/** JSON text of the preset condition's lists and maps, as the condition JSON stores them. */
object JsonConverter {
    fun toJsonArray(values: List<String>): String = JSONArray(values).toString()

    fun toJsonObject(values: Map<String, String>): String = JSONObject(values).toString()
}
