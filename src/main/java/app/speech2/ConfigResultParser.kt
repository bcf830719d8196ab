/*
 * Parses a JSON string into a ConfigResult. Malformed text or any missing key throws JSONException
 * instead of returning partial values.
 */
package app.speech2

import org.json.JSONObject

object ConfigResultParser {
    fun parse(value: String): ConfigResult {
        val json = JSONObject(value)
        return ConfigResult(json.getString("termId"),
                json.getString("sessionId"),
                json.getString("uttId"))
    }
}
