/*
 * Builds a Gson whose Date deserialization goes through a custom adapter: only JSON strings are
 * parsed, using the same slash-separated pattern, and a value that is not a string or fails to
 * parse becomes null instead of an exception.
 */
@file:JvmName("GsonFactory")

package app.util3

import app.util2.DateUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.text.ParseException
import java.util.Date

fun createGson(): Gson {
    return GsonBuilder()
        .setDateFormat("yyyy/MM/dd HH:mm:ss")
        .registerTypeAdapter(Date::class.java, JsonDeserializer<Date> { json, _, _ ->
            deserializeDate(json)
        })
        .create()
}

/**
 * null 安全な Json → 文字列変換
 */
private fun JsonElement?.asStringOrNull(): String? {
    if (this == null || !asJsonPrimitive.isString) return null
    // Read failures from asString yield null rather than propagating.
    return try {
        asString
    } catch (e: IllegalStateException) {
        null
    } catch (e: ClassCastException) {
        null
    }
}

private fun parseDate(dateString: String, format: String): Date? {
    return try {
        DateUtils.parseDate(dateString, format)
    } catch (e: ParseException) {
        null
    } catch (e: NullPointerException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * GsonBuilder用。文字列の日付をパースする
 */
private fun deserializeDate(jsonElement: JsonElement): Date? {
    val asString = jsonElement.asStringOrNull() ?: return null

    // A string that does not match the pattern is caught in parseDate and returns null.
    return parseDate(asString, "yyyy/MM/dd HH:mm:ss")
}
