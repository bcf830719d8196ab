/*
 * Shows FIDO-related error dialogs through ErrorDialogFragment.show. Each method builds one
 * ErrorDialogConfig from a fixed Japanese message, an ErrorDialogTitle and the caller's
 * requestCode, and hands it over with the given FragmentManager and tag. The object keeps no
 * state, so the methods can be called in any order. Only two methods add a negative button, and
 * its label is a literal string.
 */
package app.fido

import androidx.fragment.app.FragmentManager
import app.login.ErrorDialogFragment
import jp.co.weltalin.yconnect.sso.fido.ErrorDialogTitle

internal object FidoErrorDialogs {
    /**
     * Tells the user that the "don't keep activities" setting is on or memory is low; it is used
     * only by showReadCredentialError.
     */
    private val NOT_HAVE_ZERO_AUTHENTICATION =
        "「アクティビティを保持しない」が有効になっているか、またはメモリ不足です。"

    private val NETWORK_CONNECTION =
        "ネットワークに接続したうえで再試行してください。"

    private val PLEASE_RETRY =
        "もう一度お試しください。"

    private val PLEASE_RETRY_LATER =
        "しばらくたってから、もう一度お試しください。"

    private val TRY_AGAIN_FROM_THE_DEVICE_LIST =
        "端末一覧よりもう一度お試しください。"

    private val PLEASE_SETUP_BIOMETRICS =
        "お使いの端末で指紋や顔などを設定してから、もう一度お試しください。"

    private val PLEASE_CHECK_THE_SETTING =
        "生体認証の設定を確認する場合はヘルプをご参照ください。"

    /**
     * Tells the user that the registered-device limit has been reached and to unregister devices
     * they no longer need; it is used only by showDeviceLimitError.
     */
    private val MAX_DEVICES =
        "登録できる端末数が上限に達しています。不要な端末の登録を解除してから、もう一度お試しください。"

    /**
     * Passes the caller's tag and requestCode through unchanged, so a caller can tell dialogs
     * apart by requestCode.
     */
    fun showReadCredentialError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        ErrorDialogFragment.show(
            fragmentManager = fragmentManager,
            tag = tag,
            errorDialogConfig = ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = NOT_HAVE_ZERO_AUTHENTICATION,
                title = ErrorDialogTitle.READ_CREDENTIAL_ERROR.title
            )
        )
    }

    /**
     * Only this dialog uses the NETWORK_ERROR title; FidoPromotionStartFragment uses it with
     * requestCode 200 when FIDO is not supported.
     */
    fun showNetworkError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        ErrorDialogFragment.show(
            fragmentManager = fragmentManager,
            tag = tag,
            errorDialogConfig = ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                title = ErrorDialogTitle.NETWORK_ERROR.title,
                message = NETWORK_CONNECTION
            )
        )
    }

    /**
     * Same title as showReadCredentialError, but the message points to the device list and a
     * second, negative button labelled for the device list is added.
     */
    fun showReadCredentialErrorWithDeviceList(
        fragmentManager: FragmentManager,
        tag: String,
        requestCode: Int
    ) {
        ErrorDialogFragment.show(
            fragmentManager = fragmentManager,
            tag = tag,
            errorDialogConfig = ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = TRY_AGAIN_FROM_THE_DEVICE_LIST,
                negativeButtonText = "端末一覧",
                title = ErrorDialogTitle.READ_CREDENTIAL_ERROR.title
            )
        )
    }

    /**
     * Uses the REGISTER_ERROR title, as showDeviceLimitError does; only the message differs.
     */
    fun showRegisterError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        ErrorDialogFragment.show(
            fragmentManager = fragmentManager,
            tag = tag,
            errorDialogConfig = ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = PLEASE_RETRY_LATER,
                title = ErrorDialogTitle.REGISTER_ERROR.title
            )
        )
    }

    fun showDeviceLimitError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        ErrorDialogFragment.show(
            fragmentManager = fragmentManager,
            tag = tag,
            errorDialogConfig = ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = MAX_DEVICES,
                title = ErrorDialogTitle.REGISTER_ERROR.title
            )
        )
    }

    /**
     * Uses the READ_CREDENTIAL_ERROR title with a message asking the user to set up a fingerprint
     * or face first.
     */
    fun showReadCredentialErrorSetupBiometrics(
        fragmentManager: FragmentManager,
        tag: String,
        requestCode: Int
    ) {
        ErrorDialogFragment.show(
            fragmentManager = fragmentManager,
            tag = tag,
            errorDialogConfig = ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = PLEASE_SETUP_BIOMETRICS,
                title = ErrorDialogTitle.READ_CREDENTIAL_ERROR.title
            )
        )
    }

    /**
     * Only this dialog uses the SIGN_ERROR title; its negative button is labelled for help, which
     * matches the message pointing to help.
     */
    fun showSignError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        ErrorDialogFragment.show(
            fragmentManager = fragmentManager,
            tag = tag,
            errorDialogConfig = ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = PLEASE_CHECK_THE_SETTING,
                title = ErrorDialogTitle.SIGN_ERROR.title,
                negativeButtonText = "ヘルプ"
            )
        )
    }

    /**
     * Despite the generic name, this uses the READ_CREDENTIAL_ERROR title with a plain retry
     * message.
     */
    fun showRetryError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        ErrorDialogFragment.show(
            fragmentManager = fragmentManager,
            tag = tag,
            errorDialogConfig = ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = PLEASE_RETRY,
                title = ErrorDialogTitle.READ_CREDENTIAL_ERROR.title
            )
        )
    }

}
