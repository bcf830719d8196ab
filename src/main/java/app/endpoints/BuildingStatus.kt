/*
 * Pairs each building condition with the string code it carries.
 */
package app.endpoints

enum class BuildingStatus(val code: String) {
    OLD_HOUSE("2"),//古家付き
    MAKE_WAY("3"),//更地渡し
}
