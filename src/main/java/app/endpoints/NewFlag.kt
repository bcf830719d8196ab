/*
 * Maps the flag strings "1" and "0" to NEW and NONE.
 */
package app.endpoints

enum class NewFlag(val value: String) {
    NEW("1"),
    NONE("0");

    companion object {
        /**
         * Null, blank or unknown strings yield null, not NONE.
         */
        fun fromValue(value: String?): NewFlag? {
            if (value.isNullOrBlank()) return null
            NewFlag.values().forEach {
                if (value == it.value) return it
            }
            return null
        }
    }
}
