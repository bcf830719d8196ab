/*
 * Shows whether the signed-in account has a FIDO credential on this device and lets the user
 * register one. On a fresh start it launches FidoSignActivity as a probe. The result in
 * onActivityResult picks one of three display states through showRegistered, showUnregistered or
 * showAuthFailed, and each of these also stores settingStatus and logs a page view. Buttons lead
 * to the device-list web screen, a help page or FidoRegisterActivity. Registration errors open
 * dialogs whose positive or cancel callbacks continue the flow. settingStatus is saved across
 * recreation, so the screen redraws without a new probe, and returnLoginChange tells the caller
 * whether the login state changed while this screen was open.
 */
package jp.co.weltalin.yconnect.sso

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

import app.browser.CustomTabsHelper
import app.fido.FidoErrorDialogs
import app.login.ErrorDialogFragment
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.core.ult.YConnectUlt
import jp.co.weltalin.yconnect.sso.fido.FidoRegisterActivity
import jp.co.weltalin.yconnect.sso.fido.FidoRegisterException
import jp.co.weltalin.yconnect.sso.fido.FidoSignActivity
import jp.co.weltalin.yconnect.sso.fido.FidoSignException
import res.R
import ult.LinkData
import util.DeviceUtil

/**
 * The layout is inflated from the constructor argument during onCreate, so the findViewById calls
 * in onPostCreate and later can find their views.
 */
class AccountManagementActivity : AppCompatActivity(R.layout.appsso_account_management), ErrorDialogFragment.ErrorDialogListener {

    private val loginManager = YJLoginManager.getInstance()

    /**
     * Display state of the setting. It is saved as a Serializable and read back with a safe cast,
     * so a missing or unexpected value becomes null.
     */
    enum class SettingStatus {
        REGISTERED,
        UNREGISTERED,
        FAILURE
    }

    /**
     * Login state captured in onPostCreate. returnLoginChange compares it with the current state
     * to set the EXTRA_IS_CHANGED_LOGIN_STATUS flag.
     */
    private var loginState: String? = null
    /**
     * Last state drawn, or null until a probe result has been shown. Only this value is saved
     * across recreation, not the widget contents, which the show methods rebuild from it.
     */
    private var settingStatus: SettingStatus? = null

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        loginState = loginManager.getLoginState(applicationContext)

        // A restored instance redraws the saved state and skips the probe, so recreation does not
        // launch FidoSignActivity again. A saved null leaves the layout as inflated.
        if (savedInstanceState != null) {
            settingStatus = savedInstanceState.getSerializable(KEY_SETTING_STATUS) as? SettingStatus
            when (settingStatus) {
                SettingStatus.REGISTERED -> showRegistered()
                SettingStatus.UNREGISTERED -> showUnregistered()
                SettingStatus.FAILURE -> showAuthFailed()
                null -> {}
            }
        } else {
            // A fresh start checks the credential by signing, and the outcome arrives under
            // REQUEST_CODE_FIDO_SIGN.
            startFidoSign()
        }
    }

    override fun onResume() {
        super.onResume()

        // Listeners are set on every resume, and each call replaces the previous listener, so they
        // do not stack. The handlers live in the companion and receive the activity explicitly.
        findViewById<TextView>(R.id.appsso_textview_device_list).setOnClickListener { onDeviceListClick(this, it) }
        findViewById<TextView>(R.id.appsso_textview_help).setOnClickListener { onHelpClick(this, it) }
        findViewById<Button>(R.id.appsso_button_setting).setOnClickListener { onSettingClick(this, it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(KEY_SETTING_STATUS, settingStatus)
    }

    override fun onPositiveClick(errorDialog: ErrorDialogFragment) {
        super.onPositiveClick(errorDialog)

        // Only these three dialog codes trigger extra work here. The other error dialogs that this
        // screen shows get no action beyond the superclass call.
        when (errorDialog.errorDialogConfig.requestCode) {
            REQUEST_CODE_UPDATE_SETTING -> {
                // Answering yes to the refresh prompt runs the sign probe again, which redraws the
                // status.
                startFidoSign()
            }

            REQUEST_CODE_FIDO_READ_CREDENTIAL_ERROR -> {
                openAuthDeviceTab()
            }

            REQUEST_CODE_FIDO_SIGN_NOT_AVAILABLE -> {
                // Both confirming and cancelling the not-available dialog set the result and close
                // the screen, so the caller always receives the login-change flag on this path.
                returnLoginChange()
                finish()
            }
        }
    }

    override fun onCancel(errorDialog: ErrorDialogFragment) {
        super.onCancel(errorDialog)

        when (errorDialog.errorDialogConfig.requestCode) {
            REQUEST_CODE_FIDO_SIGN_NOT_AVAILABLE -> {
                returnLoginChange()
                finish()
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Neither child activity shown here sets a result, so returning from either one
            // arrives as RESULT_CANCELED and opens the prompt to refresh the status.
            REQUEST_CODE_ACCOUNT_MANAGEMENT_WEB,
            REQUEST_CODE_AUTH_DEVICE_TAB -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    showUpdateSettingDialog()
                }
            }

            REQUEST_CODE_FIDO_REGISTER -> {
                // A null result means no parsable data, and it is treated as a generic
                // registration error.
                val result = LoginResult.fromIntent(data)

                if (result == null) {
                    FidoErrorDialogs.showRegisterError(supportFragmentManager, TAG, REQUEST_CODE_FIDO_REGISTER_ERROR)
                    return
                }

                if (result is LoginResult.Success) {
                    showRegistered()
                    return
                }

                if (result is LoginResult.Failure) {
                    val error = result.error

                    // The checks run in priority order and the first match wins. A refresh-token
                    // requirement starts a token reissue, and an OK result from that retries
                    // registration. An already-registered error is shown as success, and a cancel
                    // leaves the screen unchanged. For example, an error flagged as both
                    // retry-required and read-credential shows only the retry dialog.
                    if (error is FidoRegisterException) {
                        if (error.isRefreshTokenRequired) {
                            startIssueRefreshToken()
                        } else if (error.isAlreadyRegistered) {
                            showRegistered()
                        } else if (error.isCancelled) {
                            return
                        } else if (error.isDeviceLimitError) {
                            FidoErrorDialogs.showDeviceLimitError(supportFragmentManager, TAG, REQUEST_CODE_FIDO_REGISTER_ERROR)
                        } else if (error.isSetupBiometricsRequired) {
                            FidoErrorDialogs.showReadCredentialErrorSetupBiometrics(supportFragmentManager, TAG, REQUEST_CODE_FIDO_REGISTER_SETUP_BIOMETRICS_ERROR)
                        } else if (error.isDeviceListRequired && CustomTabsHelper.isCustomTabsSupported(applicationContext)) {
                            FidoErrorDialogs.showReadCredentialErrorWithDeviceList(supportFragmentManager, TAG, REQUEST_CODE_FIDO_READ_CREDENTIAL_ERROR)
                        } else if (error.isRetryRequired) {
                            FidoErrorDialogs.showRetryError(supportFragmentManager, TAG, REQUEST_CODE_FIDO_REGISTER_RETRY_ERROR)
                        } else if (error.isReadCredentialError) {
                            FidoErrorDialogs.showReadCredentialError(supportFragmentManager, TAG, REQUEST_CODE_FIDO_REGISTER_READ_CREDENTIAL_ERROR)
                        } else {
                            FidoErrorDialogs.showRegisterError(supportFragmentManager, TAG, REQUEST_CODE_FIDO_REGISTER_ERROR)
                        }
                    } else {
                        FidoErrorDialogs.showRegisterError(supportFragmentManager, TAG, REQUEST_CODE_FIDO_REGISTER_ERROR)
                    }
                }
            }

            REQUEST_CODE_FIDO_SIGN -> {
                val result = LoginResult.fromIntent(data)

                // Any sign result other than a success, a not-available error or a missing key id
                // is shown as authentication failed, and that includes missing data.
                if (result == null) {
                    showAuthFailed()
                    return
                }

                if (result is LoginResult.Success) {
                    showRegistered()
                    return
                }

                if (result is LoginResult.Failure) {
                    val error = result.error

                    if (error is FidoSignException) {
                        // Signing unavailable or not logged in shows a dialog whose positive and
                        // cancel callbacks both end this screen.
                        if (error.isNotAvailableOrNotLoggedIn) {
                            FidoErrorDialogs.showReadCredentialErrorSetupBiometrics(supportFragmentManager, TAG, REQUEST_CODE_FIDO_SIGN_NOT_AVAILABLE)
                        } else if (error.isNotFoundKeyIdError) {
                            showUnregistered()
                        } else {
                            showAuthFailed()
                        }
                    } else {
                        showAuthFailed()
                    }
                }
            }

            REQUEST_CODE_ISSUE_REFRESH_TOKEN -> {
                // Only a successful reissue retries registration. A cancel or failure leaves the
                // current display as it is.
                if (resultCode == Activity.RESULT_OK) {
                    startFidoRegister()
                }
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The result is set before the default back handling runs, so it is already in place when
        // the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnLoginChange()
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun openAuthDeviceTab() {
        // Opened through the Custom Tabs trampoline activity. Its return is handled together with
        // the device-list web result.
        startActivityForResult(ChromeCustomTabsActivity.createIntent(application, "https://account.edit.weltalin.co.jp/authdevice"), REQUEST_CODE_AUTH_DEVICE_TAB)
    }

    private fun showUpdateSettingDialog() {
        // Its request code sends a positive answer to startFidoSign in onPositiveClick.
        ErrorDialogFragment.show(supportFragmentManager, TAG, ErrorDialogFragment.ErrorDialogConfig(
            REQUEST_CODE_UPDATE_SETTING,
            "「はい」を押すと、最新の設定状態が表示されます。",
            "設定を更新しますか？",
            "はい",
            "いいえ"
        ))
    }

    private fun startFidoSign() {
        startActivityForResult(FidoSignActivity.createIntent(applicationContext, null, true), REQUEST_CODE_FIDO_SIGN)
    }

    private fun startFidoRegister() {
        // Called both from the setting button and after a successful token reissue.
        startActivityForResult(FidoRegisterActivity.createIntent(applicationContext, null, true), REQUEST_CODE_FIDO_REGISTER)
    }

    private fun startIssueRefreshToken() {
        // The result comes back under REQUEST_CODE_ISSUE_REFRESH_TOKEN, where RESULT_OK retries
        // registration.
        startActivityForResult(IssueRefreshTokenActivity.createIntent(applicationContext, null, true, false, "login"), REQUEST_CODE_ISSUE_REFRESH_TOKEN)
    }

    private fun showRegistered() {
        // Registered hides the setting button, and to match, sendUltStatus leaves the register
        // link out of the logged links.
        findViewById<Button>(R.id.appsso_button_setting).visibility = View.GONE
        findViewById<TextView>(R.id.appsso_textview_setting_status).text = "設定済み"

        sendUltStatus("account_management_registered")

        settingStatus = SettingStatus.REGISTERED
    }

    private fun showUnregistered() {
        findViewById<Button>(R.id.appsso_button_setting).visibility = View.VISIBLE
        findViewById<TextView>(R.id.appsso_textview_setting_status).text = "未設定"

        sendUltStatus("account_management_unregistered")

        settingStatus = SettingStatus.UNREGISTERED
    }

    private fun showAuthFailed() {
        findViewById<Button>(R.id.appsso_button_setting).visibility = View.VISIBLE
        findViewById<TextView>(R.id.appsso_textview_setting_status).text = "認証失敗"

        sendUltStatus("account_management_failed")

        settingStatus = SettingStatus.FAILURE
    }

    private fun returnLoginChange() {
        // Example: a state captured as one value at start and read as another here gives true.
        // Identical values, including both null, give false.
        val loginStateNew = loginManager.getLoginState(applicationContext)
        val isChangedLoginStatus = loginState != loginStateNew

        val intent = Intent()
        intent.putExtra("jp.co.weltalin.yconnect.EXTRA_IS_CHANGED_LOGIN_STATUS", isChangedLoginStatus)

        // RESULT_OK is sent whether or not the state changed, and the caller reads the flag to
        // tell.
        setResult(Activity.RESULT_OK, intent)
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The URL opens in a separate task, so the browser runs outside this activity's stack and
        // no result comes back here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        startActivity(intent)
    }

    private fun sendUltStatus(value: String) {
        // With no logger configured, nothing is sent.
        val relay = loginManager.getUltLogger() ?: return

        // 設定画面
        val pageParam = YConnectUlt.createUltParameter(
            "configuration",
            YJLoginManager.getUltLoginType(this),
            value,
            "new"
        )

        // The logged links match what is visible: device list and help always, and register only
        // when the setting button is shown. For example, a failed state logs three links and a
        // registered state logs two.
        val list = mutableListOf(DEVICE_LIST_LINK, HELP_LINK)

        if (value != "account_management_registered") {
            list.add(REGISTER_LINK)
        }

        relay.sendUltLinkData(pageParam, list)
    }

    private fun sendUltClick(linkData: LinkData) {
        val relay = loginManager.getUltLogger() ?: return

        val linkValue = linkData.linkValue ?: return
        // Only the first slk/pos pair is read. Every companion link has exactly one pair, and any
        // null part cancels the send silently.
        val slkValue = linkData.slkPosList.first().slkValue ?: return
        val posValue = linkData.slkPosList.first().posValue ?: return

        relay.sendLinkClick(linkValue, slkValue, posValue)
    }

    /**
     * アプリ側の連打制御のみを提供します。
     */
    fun checkRepeate(view: View) {
        // Disables the view and re-enables it after 1000 ms on the calling thread's looper, which
        // drops repeated taps in that window.
        view.isEnabled = false

        Handler().postDelayed({ enableView(view) }, 1000)
    }

    companion object {
        private val TAG = AccountManagementActivity::class.java.simpleName

        /**
         * Request codes for child activities, dispatched in onActivityResult.
         */
        private const val REQUEST_CODE_FIDO_REGISTER = 101
        private const val REQUEST_CODE_FIDO_SIGN = 102
        private const val REQUEST_CODE_ISSUE_REFRESH_TOKEN = 103
        private const val REQUEST_CODE_AUTH_DEVICE_TAB = 104
        private const val REQUEST_CODE_ACCOUNT_MANAGEMENT_WEB = 100

        /**
         * Request codes for error dialogs. onPositiveClick and onCancel branch on them, so each
         * must differ from the others.
         */
        private const val REQUEST_CODE_NETWORK_ERROR = 201
        private const val REQUEST_CODE_FIDO_REGISTER_ERROR = 200
        private const val REQUEST_CODE_FIDO_SIGN_NOT_AVAILABLE = 202
        private const val REQUEST_CODE_UPDATE_SETTING = 203
        private const val REQUEST_CODE_FIDO_REGISTER_RETRY_ERROR = 206
        private const val REQUEST_CODE_FIDO_REGISTER_READ_CREDENTIAL_ERROR = 207

        private const val REQUEST_CODE_FIDO_REGISTER_SETUP_BIOMETRICS_ERROR = 205
        private const val REQUEST_CODE_FIDO_READ_CREDENTIAL_ERROR = 204

        private const val KEY_SETTING_STATUS = "setting_status"

        /**
         * Each link descriptor has a single slk entry at position 0, which sendUltClick depends on
         * when it reads the first entry.
         */
        private val REGISTER_LINK = LinkData("contents").apply {
            addSlkPos("register", "0")
        }

        private val DEVICE_LIST_LINK = LinkData("contents").apply {
            addSlkPos("device_list", "0")
        }

        private val HELP_LINK = LinkData("contents").apply {
            addSlkPos("help", "0")
        }

        private fun enableView(target: View) {
            target.isEnabled = true
        }

        /**
         * The network check comes after the click is logged, so a tap while offline is still
         * recorded before the network error dialog appears.
         */
        private fun onDeviceListClick(activity: AccountManagementActivity, view: View) {
            activity.checkRepeate(view)
            activity.sendUltClick(DEVICE_LIST_LINK)
            if (!DeviceUtil.isNetworkConnected(activity.applicationContext)) {
                FidoErrorDialogs.showNetworkError(activity.supportFragmentManager, TAG, REQUEST_CODE_NETWORK_ERROR)
                return
            }

            activity.startActivityForResult(
                AccountManagementWebActivity.createIntent(activity.applicationContext),
                REQUEST_CODE_ACCOUNT_MANAGEMENT_WEB
            )
        }

        private fun onHelpClick(activity: AccountManagementActivity, view: View) {
            activity.checkRepeate(view)
            activity.sendUltClick(HELP_LINK)
            // Help has no network check and opens in an external activity.
            activity.openUrl("https://support.yahoo-net.jp/SccLogin/s/article/H000008597")
        }

        private fun onSettingClick(activity: AccountManagementActivity, view: View) {
            activity.checkRepeate(view)
            activity.sendUltClick(REGISTER_LINK)
            if (!DeviceUtil.isNetworkConnected(activity.applicationContext)) {
                FidoErrorDialogs.showNetworkError(activity.supportFragmentManager, TAG, REQUEST_CODE_NETWORK_ERROR)
                return
            }

            // startFidoRegister is private but reachable here because the companion is nested in
            // this class.
            activity.startFidoRegister()
        }
    }
}
