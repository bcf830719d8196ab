/*
 * Wraps the YJLoginManager SDK client for the app: it configures the client for the current build
 * environment, keeps access tokens fresh, answers login-state queries, starts the login, logout
 * and zero-tap flows, and reacts to their results. initSDK runs on the shared instance and sets
 * refreshPending and initialized. Later, forceRefreshToken reads refreshPending from that same
 * instance to decide whether a startup refresh happens. Most companion methods first resolve
 * IntentManager.getInstance() and fall back to null, false or doing nothing when it is absent.
 * LoginCallback sends SDK events to refreshLoginState, and when a session ends it marks a refresh
 * as pending.
 */
package jp.co.weltalin.android.realestate.managers

import android.os.Build
import android.widget.Toast
import androidx.lifecycle.LiveData
import app.endpoints.AuthRequestCode
import app.extensions.launchDefault
import app.extensions.launchIo
import app.extensions.withDefaultContext
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.DebugFragment
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.core.oauth2.RefreshTokenException
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import jp.co.weltalin.yconnect.sso.YJLoginException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import logging.AppLogger
import app.login.LoginEventAdapter
import app.realestate.core.CrashReporter
import app.util2.AnalyticsLogger
import app.util2.BuildEnvironment
import app.util2.FileUtils
import app.util2.PushPfUtils

/**
 * Holds refreshPending for the session. forceRefreshToken and onSessionEnd only use the
 * companion's instance, so initSDK must be called on getInstance() for its flag to count.
 */
class LoginManager {
    /*
     *  @brief  forceRefreshToken()でトークンの更新処理を行うかどうかのフラグ
     */
    private var refreshPending: Boolean = false

    /**
     * Becomes true only after the client has been configured and given its listener in initSDK;
     * nothing in this class sets it back to false.
     */
    private var initialized: Boolean = false

    /**
     * If no IntentManager exists, this returns before anything is configured, so initialized stays
     * false. loadSettings runs first so that the staging checks below read DebugFragment's loaded
     * state.
     */
    fun initSDK(topActivity: TopActivity, listener: LoginCallback) {
        DebugFragment.loadSettings(topActivity)
        val manager = yConnect()
        val intentManager = IntentManager.getInstance() ?: return
        val isRelease = BuildEnvironment.isRelease()
        val isDebugWithProduction = BuildEnvironment.isDebug() && !DebugFragment.isStagingLogin()
        val isDebugWithStaging = BuildEnvironment.isDebug() && DebugFragment.isStagingLogin()
        val isBeta = BuildEnvironment.isBeta()
        // Release builds, beta builds and debug builds without staging login use the production
        // client ID. Debug builds with staging login use the staging ID and staging servers. If
        // none of these flags holds, configure is not called at all.
        if (isRelease || isDebugWithProduction || isBeta) {
            manager.configure(intentManager, YJ_CLIENT_ID, "yj-2o70a://cb")
        } else if (isDebugWithStaging) {
            manager.configure(intentManager, YJ_STAGING_CLIENT_ID, "yj-1sm2://cb")
            YJLoginManager.useStagingServers()
        }
        manager.setScopes("openid", "profile", "email", "address")
        if (BuildEnvironment.isRelease()) {
            AppLogger.setLogLevel(AppLogger.LEVEL_RELEASE)
        } else {
            AppLogger.setLogLevel(AppLogger.LEVEL_DEBUG)
        }
        manager.setLoginEventListener(listener)
        // This is set before the token migration, so it reads true even if the migration later
        // fails or reauthentication is started.
        initialized = true
        // When a V2 update is needed, it runs in a background coroutine, and refreshPending is set
        // only if that update throws. When no update is needed, refreshPending is set right away
        // so forceRefreshToken will refresh. The outer catch handles exceptions thrown by
        // shouldUpdateToV2Token itself.
        try {
            if (manager.shouldUpdateToV2Token(intentManager)) {
                launchDefault {
                    try {
                        manager.updateToV2Token(intentManager)
                    } catch (e: YJLoginException) {
                        manager.startReauthentication(topActivity, AuthRequestCode.REFRESH_TOKEN.code)
                        refreshPending = true
                    }
                }
            } else {
                AppLogger.i("initYConnect", "There is no need to execute updateToV2Token.")
                refreshPending = true
            }
        } catch (e: Exception) {
            manager.startReauthentication(topActivity, AuthRequestCode.REFRESH_TOKEN.code)
            refreshPending = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // マーカーファイルが無い場合のみ、一度だけCookie更新を行う
            if (!FileUtils.exists("cookie_update.txt", intentManager)) {
                // The marker file is written only after the cookie refresh intent has been
                // launched. If the user is logged in or has no browser session, the check simply
                // repeats on the next initSDK call.
                if (!isLoggedIn() && isSessionValid()) {
                    topActivity.startActivity(manager.getCookieRefreshIntent(intentManager))
                    FileUtils.write(intentManager, "cookie_update.txt", "cookie_update.txt")
                }
            }
        }
    }

    /**
     * Returns the SDK client's own LiveData, so observers see its updates directly.
     */
    fun getLiveData(): LiveData<Map<String, Any?>> {
        return yConnect().liveData
    }

    /**
     * True once initSDK has set up the client and registered its listener.
     */
    fun isInitialized(): Boolean {
        return initialized
    }

    fun isRefreshPending(): Boolean {
        return refreshPending
    }

    companion object {
        private const val YJ_CLIENT_ID = "YOUR_YCONNECT_CLIENT_ID"
        private const val YJ_STAGING_CLIENT_ID = "YOUR_YCONNECT_STAGING_CLIENT_ID"

        /**
         * Created eagerly with the companion; getInstance always returns this same object.
         */
        private val instance: LoginManager = LoginManager()

        fun yConnect(): YJLoginManager {
            return YJLoginManager.getInstance()
        }

        /*
         *  @return LoginManager シングルトンインスタンス
         */
        fun getInstance(): LoginManager {
            return instance
        }

        /*
         *  @return 　Boolean　有効期限切れの場合true
         */
        private fun checkTokenExpired(): Boolean {
            IntentManager.getInstance()?.applicationContext?.let { context ->
                val isAccessTokenExpired = yConnect().isAccessTokenExpired(context)
                val isYahooClientId = yConnect().getClientId() == YJ_CLIENT_ID
                return isAccessTokenExpired && isYahooClientId
            } ?: run {
                return false
            }
        }

        /**
         * Does nothing unless refreshPending is true or IntentManager is absent. Refresh errors
         * are swallowed, and finishedRefreshToken is still launched on IO after the attempt.
         * refreshPending is not cleared here, so every call while it is true refreshes again.
         */
        fun forceRefreshToken(finishedRefreshToken: () -> Unit) {
            if (getInstance().isRefreshPending()) {
                IntentManager.getInstance()?.let { intentManager ->
                    AnalyticsLogger.logDebug("LoginManager", "###### アプリ起動時にログイン状態の場合、有効期限処理を行う")
                    launchDefault {
                        try {
                            yConnect().refreshAccessToken(intentManager)
                        } catch (e: Exception) {
                        }
                        launchIo {
                            finishedRefreshToken()
                        }
                    }
                }
            }
        }

        /**
         * Returns false when there is no IntentManager.
         */
        fun isLoggedIn(): Boolean {
            return IntentManager.getInstance()?.run {
                return YJLoginManager.isLoggedIn(this)
            } ?: run {
                return false
            }
        }

        /**
         * Checks for a browser-side session, which is separate from the app's login state; returns
         * false without an IntentManager.
         */
        fun isSessionValid(): Boolean {
            return IntentManager.getInstance()?.run {
                return YJLoginManager.hasBrowserSession(this)
            } ?: run {
                return false
            }
        }

        /**
         * A successful refresh returns the new token directly. If the refresh throws, control
         * falls through and the stored token is read instead. Returns null when IntentManager is
         * absent.
         */
        suspend fun loadAccessToken(): String? = withDefaultContext {
            return@withDefaultContext IntentManager.getInstance()?.let { intentManager ->
                if (checkTokenExpired()) {
                    try {
                        AnalyticsLogger.logDebug("LoginManager", "@@@ ログイン済み 有効期限が切れているのでリフレッシュ")
                        return@let yConnect().refreshAccessToken(intentManager)
                    } catch (e: RefreshTokenException) {
                    } catch (e: java.lang.Exception) {
                        AnalyticsLogger.logError("LoginManager", "@@@ ログイン済み refresh Exception", e)
                    }
                }

                return@let yConnect().loadAccessToken(intentManager)
            } ?: run {
                return@run null
            }
        }

        /**
         * runBlocking waits for its launched child, so the calling thread is blocked until the
         * refresh attempt finishes before the stored token is read. The expiry rule matches
         * checkTokenExpired, but here intentManager is passed instead of the application context.
         */
        fun loadAccessTokenSync(): String? {
            return IntentManager.getInstance()?.let { intentManager ->
                // アクセストークンの有効期限が切れているので更新処理を行う
                if (yConnect().isAccessTokenExpired(intentManager) && yConnect().getClientId() == YJ_CLIENT_ID) {
                    runBlocking {
                        launch {
                            try {
                                AnalyticsLogger.logDebug("LoginManager", "@@@ ログイン済み 有効期限が切れているのでリフレッシュ")
                                yConnect().refreshAccessToken(intentManager)
                            } catch (e: RefreshTokenException) {
                            } catch (e: java.lang.Exception) {
                                AnalyticsLogger.logError("LoginManager", "@@@ ログイン済み refresh Exception", e)
                            }
                        }
                    }
                }
                yConnect().loadAccessToken(intentManager)
            }
        }

        /**
         * Returns null when the user is logged out, when there is no IntentManager, or when
         * reading the ID token throws.
         */
        suspend fun loadGuid(): String? = withDefaultContext {
            if (!isLoggedIn()) {
                return@withDefaultContext null
            }
            val intentManager = IntentManager.getInstance() ?: return@withDefaultContext null
            try {
                yConnect().getIdToken(intentManager).getGuid()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Returns null when logged out; when logged in, it is null only if IntentManager is
         * absent.
         */
        fun getYahooId(): String? {
            return if (isLoggedIn()) {
                IntentManager.getInstance()?.let { intentManager ->
                    yConnect().getYid(intentManager)
                }
            } else {
                null
            }
        }

        /**
         * A zero-tap request code reinitializes push regardless of resultCode or login state.
         * Example: requestCode LOGOUT with resultCode 0 while the user is still logged in matches
         * neither branch, so nothing happens.
         */
        fun onActivityResult(activity: TopActivity, requestCode: Int, resultCode: Int) {
            val didLogin = isLoggedIn() && requestCode == AuthRequestCode.LOGIN.code && resultCode == 0
            val didLogout = !isLoggedIn() && requestCode == AuthRequestCode.LOGOUT.code && resultCode == 0
            if (didLogin || AuthRequestCode.ZERO_TAP_LOGIN.code == requestCode) {
                launchIo {
                    PushPfUtils.initSdk(activity)
                }
            } else if (didLogout) {
                PushPfUtils.clearGuidUserType()
                launchIo {
                    PushPfUtils.initSdk(activity)
                }
                Toast.makeText(activity, "ログアウトしました", Toast.LENGTH_LONG).show()
            }
        }

        fun checkLoginPromotion(activity: TopActivity) {
            // The check is recorded before the elapsed time is read. Promotion is shown only when
            // the interval is strictly greater than the threshold.
            IntentManager.getInstance()?.let { intentManager ->
                yConnect().recordPromotionCheck(intentManager)
                // 経過時間が2週間(1209600秒)を超えた場合
                val diffInterval = yConnect().getSecondsSincePromotion(intentManager)
                if (diffInterval > 1209600L) {
                    // ログインプロモーション
                    AnalyticsLogger.logDebug("LoginManager", "###### 2週間経ったのでログイン訴求をする")
                    yConnect().showLoginPromotion(activity, AuthRequestCode.LOGIN_PROMOTION.code)
                }
            }
        }

        fun refreshLoginState() {
            yConnect().refreshLoginState()
        }

        /**
         * A given callback replaces the listener registered in initSDK for all later events. If
         * the user is already logged in, the method returns without invoking the callback.
         */
        fun login(activity: TopActivity, callback: LoginCallback? = null) {
            if (isLoggedIn()) {
                return
            } else {
                callback?.let {
                    yConnect().setLoginEventListener(callback)
                }
                yConnect().startLogin(activity, AuthRequestCode.LOGIN.code)
            }
        }

        /**
         * The google flag is passed to the SDK unchanged; no login check is made first.
         */
        fun logout(activity: TopActivity, google: Boolean = false) {
            yConnect().startLogout(activity, AuthRequestCode.LOGOUT.code, google)
        }

        /*
         *  @method     startZeroTapLogin
         *  @brief      未ログインの場合、ゼロタップログインを開始する
         */
        fun startZeroTapLogin(activity: TopActivity) {
            if (!isLoggedIn()) {
                AnalyticsLogger.logDebug("LoginManager", "###### ゼロタップログイン起動")
                // Chrome zero-tap is enabled before the flow starts. If starting it throws, the
                // exception message, or a fixed placeholder text when there is none, goes to
                // CrashReporter instead of propagating.
                yConnect().setChromeZeroTapLoginEnabled(true)
                try {
                    yConnect().startZeroTapLogin(activity, AuthRequestCode.ZERO_TAP_LOGIN.code)
                } catch (e: java.lang.Exception) {
                    CrashReporter.recordMessage(e.message ?: "message is null")
                }
            }
        }
    }

    /**
     * The three event handlers below all refresh the SDK login state and then only log the result.
     * Subclasses override them to react to login.
     */
    abstract class LoginCallback : LoginEventAdapter() {
        override fun onLoginSuccess(ssoLoginTypeDetail: SSOLoginTypeDetail?) {
            refreshLoginState()
            if (LoginManager.isLoggedIn()) {
                AppLogger.i("YConnectSampleActivity", "isLogin() = true.")
            } else {
                AppLogger.i("YConnectSampleActivity", "isLogin() = false.")
            }
        }

        override fun onSsoLoginWithId(ssoLoginTypeDetail: SSOLoginTypeDetail?, serviceUrl: String) {
            refreshLoginState()
            if (LoginManager.isLoggedIn()) {
                AppLogger.i("YConnectSampleActivity", "isLogin() = true.")
            } else {
                AppLogger.i("YConnectSampleActivity", "isLogin() = false.")
            }
        }

        override fun onAuthStart() {
            refreshLoginState()
            if (LoginManager.isLoggedIn()) {
                AppLogger.i("YConnectSampleActivity", "isLogin() = true.")
            } else {
                AppLogger.i("YConnectSampleActivity", "isLogin() = false.")
            }
        }

        /**
         * Passes the SDK's own flag through unchanged, so the override decision stays with the
         * SDK.
         */
        override fun shouldOverrideRequest(yid: String?, shouldOverrideUrlLoading: Boolean): Boolean {
            AppLogger.d("onSelectYid", "select yid:$yid")
            return shouldOverrideUrlLoading
        }

        /**
         * Writes the private field on the shared instance, which a nested class is allowed to do.
         * The next forceRefreshToken call will then refresh.
         */
        override fun onSessionEnd() {
            getInstance().refreshPending = true
        }
    }
}
