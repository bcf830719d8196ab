package jp.co.weltalin.yconnect.sso.fido

/**
 * Titles of the FIDO error dialogs.
 */
enum class ErrorDialogTitle(val title: String) {
    NETWORK_ERROR("通信エラー"),
    READ_CREDENTIAL_ERROR("認証情報を読み込めませんでした"),
    REGISTER_ERROR("登録できませんでした"),
    SIGN_ERROR("認証できませんでした"),
}
