/*
 * Appends text, makes only the appended range clickable with the given colour and handler, and
 * returns the builder for chaining.
 */
package app.extensions

import android.text.SpannableStringBuilder
import android.text.Spanned
import app.util2.ClickableLinkSpan

fun SpannableStringBuilder.appendClickableText(
    textColor: Int, text: String, handler: () -> Unit
): SpannableStringBuilder {
    val start = length
    append(text)
    val end = length
    setSpan(ClickableLinkSpan(textColor, handler), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}
