package app.search2

/** Building-age choices of a search: the value sent as the age parameter and its label. */
enum class AgeOptions(val value: String, private val label: String) {
    NONE("99", "指定なし"),
    NEW("0", "新築"),
    Y1("1", "1年以内"), Y3("3", "3年以内"), Y5("5", "5年以内"), Y7("7", "7年以内"), Y10("10", "10年以内"),
    Y15("15", "15年以内"), Y20("20", "20年以内"), Y25("25", "25年以内"), Y30("30", "30年以内");

    override fun toString(): String = label

    companion object {
        /** The choice with this value; NONE for an unknown one. */
        fun fromValue(value: String): AgeOptions = values().firstOrNull { it.value == value } ?: NONE

        fun labels(): Map<String, String> = values().associate { it.value to it.label }
    }
}
