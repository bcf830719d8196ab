/*
 * Converts a SearchConditionValueObject's conditionJson into the listing SearchCondition via
 * ConditionJsonParser. Null JSON parses as an empty object, and malformed JSON yields null.
 */
package app.search

import app.listing2.SearchCondition
import app.util2.ConditionJsonParser
import org.json.JSONException
import org.json.JSONObject

fun SearchConditionValueObject.toSearchCondition(): SearchCondition? {
    return try {
        ConditionJsonParser.parseConditionsObject(JSONObject(this.conditionJson ?: "{}"))
    } catch (e: JSONException) {
        null
    }
}
