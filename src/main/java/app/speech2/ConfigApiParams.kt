/*
 * Wraps the recognizer config's JSON under a "config" key and returns it as a string.
 */
package app.speech2

import org.json.JSONObject

data class ConfigApiParams(private val config: RecognizerConfig) {
    fun toJson(): String {
        return JSONObject().apply {
            put("config", config.toJson())
        }.toString()
    }
}
