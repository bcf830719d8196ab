/*
 * Content types keyed by a private string code, so callers see only the entry.
 */
package app.endpoints

enum class ContentType(private val code: String) {
    AD("0"),
    PROPERTY("1"),
    STRUCTURE("2"),
    COMPANY("3")
}
