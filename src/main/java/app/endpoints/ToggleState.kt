/*
 * Off and on states stored as the string codes "0" and "1".
 */
package app.endpoints

enum class ToggleState(val code: String) {
    OFF("0"),
    ON("1")
}
