/*
 * Turns a login URL into an Intent. It returns null when LoginUrlInfo rejects the URL, and opens
 * the account-selection screen when the URL asks for one. Otherwise it returns the refresh-token
 * issuing screen, with a prompt that depends on how long ago the last login was.
 */
package app.login

import android.content.Context
import android.content.Intent
import app.session.SessionStore
import app.url.LoginUrlInfo
import app.util.TimeUtil
import jp.co.weltalin.yconnect.sso.IssueRefreshTokenActivity
import jp.co.weltalin.yconnect.sso.SelectAccountLoginActivity

/**
 * ログイン画面へのIntentを生成するクラス
 */
class LoginIntentFactory(private val appContext: Context) {

    companion object {
        private const val DEFAULT_SERVICE_URL = "https://m.weltalin.co.jp"
        private const val COOLDOWN_TIME = 180
    }

    fun createLoginIntent(loginUrl: String): Intent? {
        // URLを解析して遷移情報を生成する

       val urlInfo = LoginUrlInfo(loginUrl)

        if( urlInfo.isValid() ) {

            // A URL that carries no service URL falls back to DEFAULT_SERVICE_URL.
            val serviceUrl = urlInfo.getServiceUrl() ?: DEFAULT_SERVICE_URL

            if ( urlInfo.needsAccountSelection() ) {
                // アカウント選択画面へ遷移するIntentを生成
                val intent = Intent(appContext, SelectAccountLoginActivity::class.java)
                intent.putExtra("jp.co.weltalin.yconnect.EXTRA_SERVICE_URL", serviceUrl)

                return intent;
            }

            //　クールダウン判定
            val idTokenParser = SessionStore.getInstance()
                .getIdTokenParser(appContext)
            val lastLoginTime = idTokenParser?.getLoginTime() ?: 0L
            // The prompt is empty only when login is not forced, a login time is known, and the
            // elapsed time exceeds COOLDOWN_TIME in TimeUtil's units; for example, last 1000 and
            // now 1200 gives 200 > 180, so the prompt is empty, while now 1100 or a missing parser
            // (time 0) gives "login".
            val prompt = if (!urlInfo.isForceLogin() && lastLoginTime != 0L &&
                (TimeUtil.currentTime() - lastLoginTime) > COOLDOWN_TIME) {
                ""
            } else {
                "login"
            }

            // リフレッシュトークンを発行してログインを試みる遷移先Intentを生成する
            return IssueRefreshTokenActivity.a(
                appContext,
                serviceUrl,
                false,
                true,
                prompt,
                true
            )
        }
        return null
    }
}
