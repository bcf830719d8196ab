// Stand-in for the login SDK's login-type enum (jp.co.weltalin.yconnect.sso, not served by any
// registry): the types the app names.
package jp.co.weltalin.yconnect.sso

enum class SSOLoginTypeDetail {
    SWITCH_ACCOUNT,
    DEEP_LINK_LOGIN,
    FIDO,
    DELETE_ID;

    /** The name the login servers take for the type. */
    val value: String get() = name.lowercase()
}
