/*
 * Immutable pairing of a piece of text with an integer line value.
 */
package core.model

data class TextLine(
    val value: CharSequence,
    val line: Int
)
