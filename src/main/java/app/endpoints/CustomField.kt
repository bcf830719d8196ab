/*
 * Ties each custom field key to the position string it is logged under, and fromKey turns a raw
 * key back into its entry.
 */
package app.endpoints

enum class CustomField(
    val key: String,
    val logPosition: String
) {
    IMG("img", "1"),
    ADDRESS("address", "2"),
    ACCESS("access", "3"),
    PRICE1("price1", "4"),
    PRICE2("price2", "5"),
    YEARS_OLD("yearsOld", "6"),
    FLOOR_NAME("floorName", "7"),
    ROOM_LAYOUT("roomLayout", "8"),
    MONOPOLY_AREA("monopolyArea", "9"),
    DIRECTION("direction", "10"),
    PICK_OUTS("pickOuts", "11"),
    GROUP_NAME("groupName", "12"),
    CON_METHOD("conMethod", "13"),
    PARKING("parking", "14"),
    ROOM_IMAGE("roomImage", "22");

    companion object {
        /**
         * Exact, case-sensitive key match; a null or unknown key returns null.
         */
        fun fromKey(customKey: String?): CustomField? {
            return values().find { it.key == customKey }
        }
    }
}
