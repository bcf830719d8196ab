/*
 * Row kinds, title or item, keyed by a private string code "0" or "1".
 */
package app.endpoints

enum class RowKind(private val code: String) {
    TITLE("0"),
    ITEM("1")
}
