/*
 * Hosts a WebView for account deletion: it opens a support page chosen by LoginEnvironment.isPcc,
 * inspects each navigation in handleUrl and hands it to YJLoginManager for login, sign-up or
 * logout. Results come back as Maps on the manager's LiveData and are routed by handleLoginEvent.
 * When deletion completes, startDeleteId sets deleteRequested and starts logout; the next logout
 * result then loads DELETE_COMPLETE_URL and calls the listener's onDeleteIdSuccess. When a
 * DeleteIdBlockLoginDialogInfo arrives in the intent, account-URL logins and service-URL logins
 * away from the support pages show a blocking dialog instead.
 */
package jp.co.weltalin.yconnect.sso

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.regex.Pattern

import jp.co.weltalin.yconnect.YJLoginManager

import app.login.ErrorDialogFragment
import app.login.ErrorDialogFragment.ErrorDialogConfig
import app.login.ErrorDialogFragment.ErrorDialogListener
import app.login.SslErrorPolicy

import jp.co.weltalin.android.realestate.R

import storage.AccountStorage

import util.LoginEnvironment
import util.UrlHelper

internal class DeleteIdActivity : BaseSsoActivity(), ErrorDialogListener {
    companion object {
        private val YAHOO_URL_PATTERN = Pattern.compile("https://(www\\.|m\\.)*yahoo\\.co\\.jp(/.*|$)")
        private const val SCC_SUPPORT_PAGE = "https://support.yahoo-net.jp/SccLogin/s/article/H000010768"
        private const val PCC_SUPPORT_PAGE = "https://support.yahoo-net.jp/PccLogin/s/article/H000010768"
        /**
         * Compared exactly in onKeyUp, handleUrl and isDeleteCompleteUrl, so any extra query or
         * trailing slash makes it a different URL.
         */
        private const val DELETE_COMPLETE_URL = "https://account.edit.weltalin.co.jp/delete_user/complete"
        /**
         * Marks the block-login dialog so onCancel can tell it apart and keep the screen open.
         */
        private const val ERROR_REQUEST_CODE = 1000
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView

    /**
     * Set only in startDeleteId and never reset, so every later logout result takes the deletion
     * path in onLogoutResult.
     */
    private var deleteRequested = false
    /**
     * Null means no blocking, and every login path starts normally.
     */
    private var blockLoginDialogInfo: DeleteIdBlockLoginDialogInfo? = null

    override val loginTypeDetail
        get() = SSOLoginTypeDetail.DELETE_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so it runs ahead of the base class's own creation steps.
        initLoginState()
        super.onCreate(savedInstanceState)

        setContentView(View.inflate(this, R.layout.appsso_activity_delete_id, null).also {
            webView = it.findViewById(R.id.appsso_delete_id_webview)
            progressBar = it.findViewById(R.id.appsso_progressbar)
        })
        setupWebView()
        // The safe cast leaves this null when the extra is missing or of another type.
        blockLoginDialogInfo = intent.extras?.getSerializable("DELETE_ID_BLOCK_LOGIN_DIALOG_INFO") as? DeleteIdBlockLoginDialogInfo

        val liveData = YJLoginManager.getInstance().liveData
        // 前回のイベントを空の Map で上書きしてから監視する
        (liveData as? MutableLiveData<Map<String, Any?>>)?.value = emptyMap()
        // Bound to this activity's lifecycle, so events arrive only while it is started; the empty
        // Map set just above matches no branch in handleLoginEvent.
        liveData.observe(this, Observer { handleLoginEvent(it) })

        webView.loadUrl(if (LoginEnvironment.isPcc(this)) PCC_SUPPORT_PAGE else SCC_SUPPORT_PAGE)
    }

    override fun onDestroy() {
        destroyWebView()

        super.onDestroy()
    }

    private fun destroyWebView() {
        webView.apply {
            stopLoading()
            removeAllViews()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
    }

    override fun onResume() {
        super.onResume()

        // WebView.resumeTimers resumes JavaScript timers for every WebView in the process, not
        // only this one.
        webView.resumeTimers()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            when (webView.url) {
                // On the entry pages and the completion page, Back skips the WebView history and
                // gets the default activity handling.
                PCC_SUPPORT_PAGE, SCC_SUPPORT_PAGE, DELETE_COMPLETE_URL -> return super.onKeyUp(keyCode, event)
                else -> {
                    webView.goBack()
                    return true
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        AccountStorage.prepareWebView(webView, true)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                onWebPageFinished()
                hideProgressBar()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showProgressBar()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures hide the page and show the dialog; subresource errors
                // are ignored.
                if (request?.isForMainFrame == true) {
                    view?.visibility = View.GONE
                    showErrorDialog()
                }
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Only an exact POST to this URL triggers onDeleteRequest; the request is then
                // loaded unchanged.
                if (request?.method == "POST" && request.url.toString() == "https://account.edit.weltalin.co.jp/delete_user") {
                    onDeleteRequest()
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
                SslErrorPolicy.isSslErrorAllowed(handler)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return url?.let { handleUrl(it) } ?: false
            }
        }

        webView.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        // 100 means 100 percent.
        webView.setInitialScale(100)

        webView.webChromeClient = WebChromeClient()
    }

    /**
     * WebView の URL 変更をハンドリングする
     */
    private fun handleUrl(url: String): Boolean {
        val urlHelper = UrlHelper(url)
        // Returning true while finishing swallows the navigation, so nothing new loads.
        if (isFinishing) {
            return true
        }
        when {
            // Order matters: this check runs first, so a matching URL is reloaded in place even if
            // later branches would also match.
            isYahooUrl(url) -> {
                webView.reload()
                return true
            }
            urlHelper.isServiceUrl -> {
                // With block info, a login starts only from a support page; from any other page
                // the dialog shows and the navigation is still cancelled.
                blockLoginDialogInfo?.let {
                    when (webView.url) {
                        SCC_SUPPORT_PAGE, PCC_SUPPORT_PAGE -> {
                            startLoginWithUrl(url)
                            return true
                        }
                        else -> showBlockLoginDialog()
                    }
                } ?: startLoginWithUrl(url)
                return true
            }
            url.startsWith("https://account.edit.weltalin.co.jp/signup") -> {
                YJLoginManager.getInstance().startSignUp(this, 0)
                return true
            }
            urlHelper.isAccountUrl -> {
                return when {
                    isDeleteCompleteUrl(url) -> {
                        startDeleteId()
                        true
                    }
                    blockLoginDialogInfo != null -> {
                        showBlockLoginDialog()
                        true
                    }
                    else -> {
                        YJLoginManager.getInstance().startLogin(this, 0, false)
                        true
                    }
                }
            }
            // Reached only when no earlier branch matches; the flag keeps a completion page loaded
            // after logout from starting another logout.
            url == DELETE_COMPLETE_URL && !deleteRequested -> {
                // 退会完了ページへの遷移で退会後の処理を開始する
                startDeleteId()
                return true
            }
            else -> return false
        }
    }

    private fun isDeleteCompleteUrl(url: String): Boolean {
        // Uri.getQueryParameter decodes the value, so a percent-encoded ".done" equal to
        // DELETE_COMPLETE_URL still matches.
        return Uri.parse(url).getQueryParameter(".done") == DELETE_COMPLETE_URL
    }

    private fun isYahooUrl(url: String) =
        YAHOO_URL_PATTERN.matcher(url).matches()

    private fun startLoginWithUrl(url: String) {
        YJLoginManager.getInstance().startLoginWithServiceUrl(this, 0, url)
    }

    /**
     * 退会済みとして記録し、ログアウトを開始する
     */
    private fun startDeleteId() {
        deleteRequested = true
        showProgressBar()
        YJLoginManager.getInstance().startLogout(this, 0)
    }

    /**
     * LiveData からログイン関連のイベントを取得する
     *
     * @param loginMap 取得する情報が含まれている Map
     */
    private fun handleLoginEvent(loginMap: Map<String, Any?>) {
        // Unknown or missing events, like the empty Map set in onCreate, fall through and do
        // nothing.
        when(loginMap["event"]) {
            "onLoginSuccessForWebView" -> onServiceUrlReceived(loginMap["service_url"] as String)
            "onLoginSuccess" -> onLoginSuccess()
            "onLogoutSuccess" -> onLogoutResult(isSuccess = true)
            "onLogoutFailure" -> onLogoutResult(isSuccess = false)
        }
    }

    override fun onServiceUrlReceived(serviceUrl: String) {
        hideProgressBar()
        if (!isYahooUrl(serviceUrl)) {
            webView.loadUrl(serviceUrl)
        }
    }

    override fun onLoginSuccess() {
        hideProgressBar()
    }

    private fun onLogoutResult(isSuccess: Boolean) {
        when {
            // Once deletion is requested, success and failure are treated alike: the completion
            // page loads and the listener is notified.
            deleteRequested -> {
                webView.loadUrl(DELETE_COMPLETE_URL) //非同期
                YJLoginManager.getInstance().loginListener?.onDeleteIdSuccess()
                return
            }
            // Without a deletion request, a failed logout shows the error dialog and a successful
            // one closes the screen.
            !isSuccess -> showErrorDialog()
            else -> finish()
        }
    }

    override fun onLoginFailure(e: YJLoginException) {
        hideProgressBar()
    }

    /**
     * ログインをブロックするダイアログを表示する
     */
    private fun showBlockLoginDialog() {
        // Without block info there is nothing to show.
        val info = blockLoginDialogInfo ?: return

        val errorDialogConfig =
                ErrorDialogConfig(ERROR_REQUEST_CODE, info.message, info.title, info.positiveButtonTitle ?: "OK",
                        info.negativeButtonTitle)
        ErrorDialogFragment.show(supportFragmentManager, DeleteIdActivity::class.java.simpleName, errorDialogConfig)
    }

    private fun showErrorDialog() {
        val fragments = supportFragmentManager.fragments
        // Any ErrorDialogFragment already shown, including the block dialog, suppresses this one.
        if (fragments.any { it is ErrorDialogFragment }) {
            return
        }

        val message = getString(R.string.appsso_error_dialog_message)
        val title = getString(R.string.appsso_error_dialog_title)
        // Request code 0 differs from ERROR_REQUEST_CODE, so cancelling this dialog finishes the
        // activity.
        val errorDialogConfig = ErrorDialogConfig(0, message, title)
        ErrorDialogFragment.show(supportFragmentManager, DeleteIdActivity::class.java.simpleName, errorDialogConfig)
    }

    private fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    override fun onPositiveClick(errorDialogFragment: ErrorDialogFragment) {
        // Both dialogs close the screen on the positive button.
        finish()
    }
    override fun onCancel(errorDialogFragment: ErrorDialogFragment) {
        when (errorDialogFragment.errorDialogConfig.requestCode) {
            ERROR_REQUEST_CODE -> {
                // ブロック用ダイアログでは画面を閉じない
            }
            else -> {
                finish()
            }
        }
    }
}
