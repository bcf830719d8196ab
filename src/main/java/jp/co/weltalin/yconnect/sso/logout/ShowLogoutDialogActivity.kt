/*
 * Shows a logout confirmation dialog and acts on the user's choice: logout, login with another
 * account, or close. Tracking goes through the login manager's ULT logger. It sends a view event
 * when the dialog is first shown and a link click for each choice. Logout and alternate login are
 * started for a result, and whatever result comes back ends this activity. Closing the dialog ends
 * it at once.
 */
package jp.co.weltalin.yconnect.sso.logout

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.core.ult.YConnectUlt
import app.ui.logout.LogoutDialogFragment
import app.ui.logout.LogoutDialogListener
import jp.co.weltalin.yconnect.core.ult.LinkData

/**
 * ログアウトダイアログを表示するActivity
 */
class ShowLogoutDialogActivity : AppCompatActivity(), LogoutDialogListener {

    companion object {
        private const val KEY_PAGE_DIALOG = "dialog"
        private const val KEY_LINK_LOGOUT = "logout"
        private const val KEY_LINK_ANOTHER = "another"
        private const val KEY_LINK_CLOSE = "close"
        private const val PARAMETER_ON = "1"
        private const val PARAMETER_OFF = "0"
        private const val ULT_POSID_RP = "confirmation"
        private const val REQUEST_CODE_LOGOUT = 200
        private const val REQUEST_CODE_LOGIN = 201

        const val KEY_ENABLE_LOGIN_ANOTHER_ACCOUNT = "enableLoginAnotherAccount"
    }

    private var loginManager: YJLoginManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginManager = YJLoginManager.getInstance()

        // Runs only on first creation: after recreation the fragment manager restores the dialog,
        // so adding it and sending the view again would duplicate both.
        if (savedInstanceState == null) {
            sendConfirmationView()
            showLogoutDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Finishes for any request code and result, so the activity ends after either logout or
        // login returns.
        finish()
    }

    override fun onLogoutConfirmed() {
        sendUltClick(KEY_PAGE_DIALOG, KEY_LINK_LOGOUT, PARAMETER_OFF)
        loginManager?.startLogout(this, REQUEST_CODE_LOGOUT)
    }

    override fun onLogoutDismissed() {
        // Dismiss and cancel send the same close click and both end the activity.
        sendUltClick(KEY_PAGE_DIALOG, KEY_LINK_CLOSE, "2")
        finish()
    }

    override fun onLogoutCancelled() {
        sendUltClick(key = KEY_PAGE_DIALOG, linkaction = KEY_LINK_CLOSE, linkvalue = "2")
        finish()
    }

    override fun onAltIdLogin() {
        sendUltClick(key = KEY_PAGE_DIALOG, linkaction = KEY_LINK_ANOTHER, linkvalue = PARAMETER_ON)
        loginManager?.startLogin(this, REQUEST_CODE_LOGIN)
    }

    private fun showLogoutDialog() {
        // The extra defaults to true, so the alternate-login option shows unless the caller passes
        // false.
        val enableAltIdLogin = intent.getBooleanExtra(KEY_ENABLE_LOGIN_ANOTHER_ACCOUNT, true)
        LogoutDialogFragment.newInstance().apply {
            setShowAltIdOption(enableAltIdLogin)
        }.also { fragment ->
            supportFragmentManager.beginTransaction().run {
                // Added with no container view, under the tag "dialog".
                add(fragment, "dialog")
                commit()
            }
        }
    }

    private fun sendConfirmationView() {
        // When getUltLogger() gives nothing, no tracking is sent, and the dialog flow goes on regardless.
        val ultLogger = loginManager?.getUltLogger() ?: run {
            return
        }
        ultLogger.sendUltLinkData(
            YConnectUlt.createUltParameter(
                ULT_POSID_RP,
                YJLoginManager.getUltLoginState(this)
            ),
            LinkData(KEY_PAGE_DIALOG).run {
                add(KEY_LINK_LOGOUT, PARAMETER_OFF)
                add(KEY_LINK_ANOTHER, PARAMETER_ON)
                add(KEY_LINK_CLOSE, "2")
                listOf(this)
            }
        )
    }

    private fun sendUltClick(key: String = KEY_PAGE_DIALOG, linkaction: String, linkvalue: String) {
        // Clicks are sent through getUltLogger() and are skipped when it is null.
        val ultLogger = loginManager?.getUltLogger() ?: run {
            return
        }
        ultLogger.sendLinkClick(key, linkaction, linkvalue)
    }
}
