/*
 * Serializable text for the block-login dialog, read from Intent extras; only message must be
 * non-null.
 */
package jp.co.weltalin.yconnect.sso

import java.io.Serializable

/**
 * ログインをブロックするダイアログの表示に必要な情報
 */
internal data class DeleteIdBlockLoginDialogInfo(val title: String?, val message: String, val positiveButtonTitle: String?, val negativeButtonTitle: String?): Serializable {
    companion object
}
