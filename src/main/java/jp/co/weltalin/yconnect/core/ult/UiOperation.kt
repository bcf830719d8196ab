/*
 * Two kinds of UI operation, each carrying its string value.
 */
package jp.co.weltalin.yconnect.core.ult

enum class UiOperation(val value: String) {
    VIEW("view"),
    TAP("tap");
}
