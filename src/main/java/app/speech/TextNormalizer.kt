/*
 * Each normalizer mode carries its lowercase string form in value.
 */
package app.speech

enum class TextNormalizer(val value: String) {
    Normal("normal"),
    Number("number"),
    Sentence("sentence")
}
