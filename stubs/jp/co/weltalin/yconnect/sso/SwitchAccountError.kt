// Stand-in for the login SDK's account-switch error enum (jp.co.weltalin.yconnect.sso, not served
// by any registry): the errors the app names.
package jp.co.weltalin.yconnect.sso

enum class SwitchAccountError {
    NETWORK_ERROR,
    SYSTEM_SERVER_ERROR,
    NEED_RELOGIN_ERROR,
    INVALID_IDTOKEN_ERROR,
    INVALID_SNONCE_ERROR,
    INVALID_CUSTOM_URI_SCHEME_ERROR,
    INVALID_CLIENT_ID_ERROR
}
