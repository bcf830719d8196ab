/*
 * Maps the plan code strings "1" to "3" to plan constants, returning NONE for any code that
 * matches none of them.
 */
package app.endpoints

enum class PayPayPlan(val value: String) {
    PAYPAY_ENTRY("1"),
    PAYPAY_STANDARD("2"),
    PAYPAY_PREMIUM("3"),
    NONE("")
    ;

    companion object {
        fun ofValue(value: String): PayPayPlan {
            val values = values()
            for (v in values) {
                if (v.value == value) return v
            }
            return NONE
        }
    }
}
