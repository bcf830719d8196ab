/*
 * Holds a fixed condition JSON string that is checked to parse as a JSONObject whenever it is
 * read, plus a string extension that appends a comma.
 */
package app.jsonvalidation

import app.util2.BuildEnvironment
import org.json.JSONException
import org.json.JSONObject

object JsonValidator {
    private fun checkJson(json: String) {
        // When BuildEnvironment.instance.isEnabled is true, the parse is skipped and nothing is
        // thrown.
        if (BuildEnvironment.instance.isEnabled) return

        try {
            JSONObject(json)
        } catch (e: JSONException) {
            // The parse error is rethrown as a new JSONException whose message embeds the original
            // exception's text.
            throw JSONException("Invalidate JSON format: $e")
        }
    }

    fun String.appendComma(): String {
        return this + ","
    }

    object ConditionJson {
        val conditionJson: String
            get() {
                // The string is rebuilt and checked on every access to the getter, and trimIndent
                // strips the common indentation.
                val conditionJson = """
                    {
                        "type": "4",
                        "inputs": [
                            {
                                "name": "CONDITION",
                                "default": "",
                                "items": [
                                    {
                                        "label": "平屋・1階建て",
                                        "code": "D0115"
                                    }
                                ]
                            }
                        ]
                    }
                    """.trimIndent()
                checkJson(conditionJson)
                return conditionJson
            }
    }
}
