/*
 * Buckets room-layout member codes into five display groups, each listing its members as
 * comma-separated codes.
 */
package app.endpoints

enum class RoomLayout(val code: String, val label: String, val group: String) {

    ONE_ROOM("1", "ワンルーム", "1"),
    K1_DK1("2", "1K/1DK", "2,3"),
    LDK1_K2_DK2("3", "1LDK/2K/2DK", "4,5,6"),
    LDK2_K3_DK3("4", "2LDK/3K/3DK", "7,8,9"),
    LDK3_K4("5", "3LDK/4K以上", "10,11,12,13,14");

    companion object {

        /**
         * Splits each group on commas and compares whole codes, so "1" matches only ONE_ROOM,
         * never "10"; null or unknown codes return null, which getValueForCode turns into an empty
         * label.
         */
        fun findByMemberCode(code: String?): RoomLayout? {
            RoomLayout.values().forEach {
                if (it.group.split(",").contains(code)) {
                    return it
                }
            }
            return null
        }

        fun getValueForCode(code: String? ) : String {
            return findByMemberCode(code)?.label ?: ""
        }
    }
}
