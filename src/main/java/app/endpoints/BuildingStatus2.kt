/*
 * Building status values, each tied to a fixed string code from "1" to "3".
 */
package app.endpoints

enum class BuildingStatus2(val code: String) {
    NEW_CONSTRUCTION("1"),
    NOT_MOVED_IN("2"),
    SECOND("3")
}
