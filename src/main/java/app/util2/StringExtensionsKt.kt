/*
 * Adds two String helpers: formatDouble formats with Locale.US, so decimals use a dot, and returns
 * null instead of throwing on a bad format.
 */
package app.util2

import java.util.IllegalFormatException
import java.util.Locale

fun String.Companion.formatDouble(format: String, value: Double): String? {
    return try {
        String.format(Locale.US, format, value)
    } catch (e: IllegalFormatException) {
        null
    }
}

// Removes all newline characters and trims the result
fun String.trimBlankLines(): String =
    this.replace("^(?:[\\t ]*(?:\\r?\\n|\\r))+", "\n")
        .replace("\n", "")
        .trim()
