package app.util2

import app.endpoints.EstateType

/**
 * The label of one condition value: prices in 万円 ("5万円以上", "10万円以下"), walk minutes and
 * building age; any other key shows its value (a layout such as "2LDK", a keyword).
 */
object ConditionTextBuilder {
    fun buildLabel(key: String, value: String, kind: EstateType): String = when (key) {
        "rent_from", "p_from" -> manYen(value) + "以上"
        "rent_to", "p_to" -> manYen(value) + "以下"
        "min_st" -> "駅徒歩${value}分以内"
        "age" -> if (value == "0") "新築" else "築${value}年以内"
        else -> value
    }

    /** Yen as 万円: 50000 gives "5万円", 55000 "5.5万円"; a value that is no number is shown as given. */
    private fun manYen(value: String): String {
        val yen = value.toBigDecimalOrNull() ?: return value
        return yen.divide(java.math.BigDecimal(10000)).stripTrailingZeros().toPlainString() + "万円"
    }
}
