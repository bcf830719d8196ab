/*
 * Floor-plan layouts keyed by integer codes 0 to 14, each with a Japanese label.
 */
package app.endpoints

enum class LayoutType(val code: Int, val label: String) {
    NONE(0, "間取り未定"),
    ONE_ROOM(1, "ワンルーム"),
    K_1(2, "1K"),
    DK_1(3, "1DK"),
    LDK_1(4, "1LDK"),
    K_2(5, "2K"),
    DK_2(6, "2DK"),
    LDK_2(7, "2LDK"),
    K_3(8, "3K"),
    DK_3(9, "3DK"),
    LDK_3(10, "3LDK"),
    K_4(11, "4K"),
    DK_4(12, "4DK"),
    LDK_4(13, "4LDK"),
    K_5(14, "5K以上");

    companion object {
        /**
         * Unknown codes fall back to NONE, so 15 or -1 give the same result as 0.
         */
        fun fromCode(code: Int): LayoutType {
            LayoutType.values().forEach { if (it.code == code) return it }
            return NONE
        }
    }
}
