/*
 * Pairs each closing state with a string code and a private Japanese label.
 */
package app.endpoints

enum class ClosingStatus(val code: String, private val typeName: String) {
    NOT_CLOSED("0", "未落ち"),
    CLOSED("1", "物件落ち")
}
