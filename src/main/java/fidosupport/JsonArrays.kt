/*
 * Kotlin helpers that map each element of an org.json array, from index 0 to length()-1, into a
 * list in the same order.
 */
package fidosupport

import org.json.JSONArray
import org.json.JSONObject

fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { transform(getJSONObject(it)) }

fun <T> JSONArray.mapStrings(transform: (String) -> T): List<T> =
    (0 until length()).map { transform(getString(it)) }
