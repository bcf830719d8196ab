/*
 * Runs LoginViewModel.login once on first creation and reflects its result without a layout of its
 * own. A Loading result adds a progress dialog; Success dismisses it, calls the listener's onReset
 * and finishes; Failure dismisses it, logs, passes the IssueCookieError to onCookieError when the
 * error is an IssueCookieException, and finishes. The ViewModel survives recreation, so the
 * observer set in onCreate picks up the same result stream.
 */
package jp.co.weltalin.yconnect.sso

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import app.ui.events.EventObserver
import app.ui.events.Resource

import jp.co.weltalin.yconnect.YJLoginManager

import logging.AppLogger

import app.login.LoginViewModel
import app.login.ProgressDialogFragment

internal class IssueCookieActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "IssueCookieActivity"

        fun createIntent(context: Context): Intent {
            return Intent(context, IssueCookieActivity::class.java)
        }
    }

    /**
     * Taken once when the activity is constructed and reused for every listener call.
     */
    private val loginManager = YJLoginManager.getInstance()
    private var progressDialog: ProgressDialogFragment? = null
    private lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        viewModel.result.observe(this, EventObserver {
            when (it) {
                is Resource.Loading -> {
                    // Every Loading result creates a new dialog, and success or failure call dismiss
                    // only on the latest one.
                    progressDialog = ProgressDialogFragment.newInstance()
                    // The !! is safe here because the field was assigned on the line above on the
                    // same thread.
                    progressDialog!!.setArguments(Bundle().apply { putString("Message", "通信中...") })
                    supportFragmentManager.beginTransaction().apply {
                        add(progressDialog!!, "jp.co.weltalin.yconnect.sso.IssueCookieActivity.dialog")
                        // Allows the add after the state is saved, where commit would throw.
                        commitAllowingStateLoss()
                    }
                }
                is Resource.Success -> {
                    progressDialog?.dismiss()
                    loginManager.loginListener?.onReset()
                    finish()
                }
                is Resource.Failure -> {
                    progressDialog?.dismiss()

                    val error = it.getError()
                    // toString turns a null message into the text "null" instead of failing.
                    AppLogger.error(TAG, error.message.toString())
                    // Other failures are only logged; the listener is not told.
                    if (error is IssueCookieException) {
                        loginManager.loginListener?.onCookieError(error.error)
                    }
                    finish()
                }
            }
        })

        // Skipped after recreation so login is not started a second time.
        if (savedInstanceState == null) {
            viewModel.login()
        }
    }
}
