/*
 * String helpers for fallback display text, shape checks, byte-limited truncation and null or
 * blank handling. Most accept nullable receivers, so callers can skip null checks.
 */
package app.extensions

import app.util2.EstateTextFormatter
import app.util2.StringUtils

fun String?.normalizedOrDefault(default: String? = null): String {
    return StringUtils.normalized(
        if (!default.isNullOrBlank()) {
            EstateTextFormatter.orDefault(this, default)
        } else {
            EstateTextFormatter.orFallback(this)
        }
    )
}

val String.isBracketed: Boolean
    get() {
        val trimmed = this.trim()
        return trimmed.startsWith("[") && trimmed.endsWith("]")
    }

val String.isBraced: Boolean
    get() {
        val trimmed = this.trim()
        return trimmed.startsWith("{") && trimmed.endsWith("}")
    }

fun String.wrapIfNotEmpty(prefix: String = "", suffix: String = ""): String {
    // Blank text gives "" with no prefix or suffix, so " " becomes "".
    if (this.isBlank()) return ""
    return prefix + this + suffix
}

// Index of the first character that is not a letter or digit, or notFoundIndex if there is none.
fun String.countLeadingLetterOrDigit(): Int {
    // For example, "ab-c" gives 2, while "abc" and "" both give -1.
    var count = 0
    for (char in this) {
        if (char.isLetterOrDigit()) {
            count++
        } else {
            return count
        }
    }
    return Int.notFoundIndex
}

val String?.isNoImageUrl: Boolean
    get() {
        if (this.isNullOrBlank()) return true
        if (this.contains("dir=NoImage")) return true
        // Checks run in order: null or blank, then dir=NoImage, then noimage unless the URL also
        // contains realestate-buy-image.
        return this.contains("noimage") && !this.contains("realestate-buy-image")
    }

val String?.isNumeric: Boolean
    get() = this?.all { it.isDigit() } == true && this.isNotEmpty()

/** A UTF-8 byte of the form 10xxxxxx, which continues a character begun before it. */
private fun isContinuationByte(b: Byte): Boolean = (b.toInt() and 0xC0) == 0x80

fun String.truncateToBytes(limitBytes: Int): String {
    val bytes = this.toByteArray(Charsets.UTF_8)
    if (bytes.size <= limitBytes) return this

    var cutIndex = limitBytes
    // Steps back over continuation bytes so no character is split. "aé" is 61 C3 A9; a limit of 2
    // lands on A9, so the cut moves to 1 and the result is "a".
    while (cutIndex > 0 && isContinuationByte(bytes[cutIndex])) {
        cutIndex--
    }
    return String(bytes, 0, cutIndex, Charsets.UTF_8)
}

val String?.nullToEmpty: String
    get() = if (this == null || this == "null" || this == "") "" else this

infix fun String?.orIfBlank(ifNullOrEmpty: String): String =
    if (this.isNullOrBlank()) ifNullOrEmpty else this

/** Runs of spaces, full-width spaces included, become one space; null gives "". */
fun String?.cleanSpaces(): String = this.orEmpty().replace(Regex("[ \u3000]+"), " ")

val String?.hasText: Boolean
    get() = this.isNullOrBlank().not()
