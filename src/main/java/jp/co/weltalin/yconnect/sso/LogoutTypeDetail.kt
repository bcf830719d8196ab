/*
 * Maps logout detail strings to constants; fromValue returns null for any unmatched string.
 */
package jp.co.weltalin.yconnect.sso

internal enum class LogoutTypeDetail(val value: String) {
    NORMAL("normal"),
    DELETE_ID("delete_id");

    companion object {
        @JvmStatic
        fun fromValue(value: String): LogoutTypeDetail? {
            return values().find { it.value == value }
        }
    }
}
