package app.search2

/** Walking-time choices (minutes to the station) of a search and their labels. */
enum class MinStayOptions(val value: String, private val minutes: Int) {
    NONE("99", 0),
    M1("1", 1), M3("3", 3), M5("5", 5), M7("7", 7), M10("10", 10), M15("15", 15), M20("20", 20);

    /** "指定なし", or "徒歩N分以内". */
    override fun toString(): String = if (this == NONE) "指定なし" else "徒歩${minutes}分以内"

    companion object {
        /** The choice with this value; NONE for an unknown one. */
        fun fromValue(value: String): MinStayOptions = values().firstOrNull { it.value == value } ?: NONE

        /** Labels by value; without the prefix only the minutes are shown ("5分以内"). */
        fun labels(withPrefix: Boolean): Map<String, String> = values().associate {
            it.value to if (withPrefix || it == NONE) it.toString() else "${it.minutes}分以内"
        }
    }
}
