/*
 * Open states keyed by the value strings "1", "2" and "4", with labels kept private.
 */
package app.endpoints

enum class OpenStatus(val value: String, private val label: String) {
    BEFORE("1", "オープン前"),
    OPEN("2", "オープン中"),
    UNKNOWN("4", "不明（クローズ）")
}
