/*
 * Gives each selection mode an integer type, numbered one to four in declaration order.
 */
package app.endpoints

enum class SelectionType(val type: Int) {
    CHECKBOX(1), ONE_PICK(2), TWO_PICK(3), CHECKBOX_LIST(4)
}
