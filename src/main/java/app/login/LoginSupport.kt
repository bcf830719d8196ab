/*
 * Issues a fresh cookie set to switch accounts. switchAccount checks the browser session and login
 * state, gathers the yid, ID token, snonce, redirect URI and client ID, and passes them to
 * issueCookie inside an SloginRequest. issueCookie first requests a redirect location and
 * classifies it. It then sends that location and the stored cookie to request new cookies, which
 * it saves through AccountStorage. Each failure it detects becomes an IssueCookieException with a
 * specific IssueCookieError, and each IOException becomes NETWORK_ERROR.
 */
package app.login

import android.content.Context
import session.SessionStore
import app.slogin.SloginRequest
import storage.AccountStorage
import token.IdTokenParser
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException
import jp.co.weltalin.yconnect.sso.IssueCookieError
import jp.co.weltalin.yconnect.sso.IssueCookieException
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import java.io.IOException

class LoginSupport {

    companion object {

        /**
         * Both are fetched once, when the companion is first used, and every call shares them.
         */
        private val sessionStore = SessionStore.getInstance()
        private val loginManager = YJLoginManager.getInstance()
        /**
         * 新しいcookieを発行する
         *
         * @property context 必須
         * @property sloginRequest 認可中間画面へリクエスト送信するためのインターフェース
         * @throws IssueCookieException
         */
        @Throws(IssueCookieException::class)
        internal fun issueCookie(context: Context, sloginRequest: SloginRequest) {
            // 認可中間画面をGETする
            val location = try {
                sloginRequest.requestRedirectLocation()
            } catch (e: IOException) {
                throw IssueCookieException(IssueCookieError.NETWORK_ERROR)
            }

            // 想定外の遷移をした場合はエラーを返す
            if (location.isNullOrEmpty()) {
                throw IssueCookieException(IssueCookieError.SYSTEM_SERVER_ERROR)
            } else if (sloginRequest.isErrorUrl(location)) {
                val code = sloginRequest.extractCode(location)
                // An error URL whose code is below 11000 asks for relogin, while a missing code or
                // one of 11000 or more is a server error; for example, 10500 gives
                // NEED_RELOGIN_ERROR and 11000 gives SYSTEM_SERVER_ERROR.
                if (code != null && code.toInt() < 11000) {
                    throw IssueCookieException(IssueCookieError.NEED_RELOGIN_ERROR)
                } else {
                    throw IssueCookieException(IssueCookieError.SYSTEM_SERVER_ERROR)
                }
            }

            // 遷移先のURLに含まれるcrumbを使ってcookieを発行する
            val deviceId = AccountStorage.getCookie(context)
            // The value from AccountStorage.getCookie is sent as deviceId along with the checked
            // location.
            val cookies = try {
                sloginRequest.requestCodes(location, deviceId)
            } catch (e: IOException) {
                throw IssueCookieException(IssueCookieError.NETWORK_ERROR)
            }
            // A null or empty cookie result counts as a server error, and nothing is saved, so
            // stored cookies change only after every check has passed.
            if (cookies.isNullOrEmpty()) {
                throw IssueCookieException(IssueCookieError.SYSTEM_SERVER_ERROR)
            } else {
                AccountStorage.saveCookies(context, cookies)
            }
        }

        /**
         * cookieを発行してアカウントを切り替える.
         *
         * @property context 必須
         */
        @Synchronized
        @Throws(IdTokenException::class, IssueCookieException::class)
        fun switchAccount(context: Context) {

            // Synchronized on the companion, so concurrent switches run one at a time. When hasBrowserSession
            // returns false, nothing else runs.
            if (!YJLoginManager.hasBrowserSession(context)) {
                throw IssueCookieException(IssueCookieError.NATIVE_LOGGED_OUT_ERROR)
            }

            // When isLoggedIn returns true, this returns without issuing a cookie or throwing.
            if (!YJLoginManager.isLoggedIn(context)) {
                // アカウントを選択する
                val yid = loginManager.getYid(context)
                    ?: throw IssueCookieException(IssueCookieError.INVALID_YID_ERROR)

                // idTokenをを取得する
                val idToken = sessionStore.getIdToken(context, yid)
                    ?: throw IssueCookieException(IssueCookieError.INVALID_IDTOKEN_ERROR)

                // snonceを取得する
                val snonce = sessionStore.getSnonce(context)
                    ?: throw IssueCookieException(IssueCookieError.INVALID_SNONCE_ERROR)

                // customUriSchemeを取得する
                val customUriScheme = loginManager.getRedirectUri()
                    ?: throw IssueCookieException(IssueCookieError.INVALID_CUSTOM_URI_SCHEME_ERROR)

                // clientIdを取得する
                val clientId = loginManager.getClientId()
                    ?: throw IssueCookieException(IssueCookieError.INVALID_CLIENT_ID_ERROR)

                // The SDK version and the version read from the ID token are both sent in the
                // request.
                val sdkVersion = YJLoginManager.getVersion()
                val idTokenParser = IdTokenParser(idToken)
                val version = idTokenParser.version

                // "suggest" and SWITCH_ACCOUNT are fixed for this path, and any exception
                // issueCookie throws reaches the caller unchanged.
                issueCookie(
                    context,
                    SloginRequest(
                        idToken,
                        snonce,
                        "suggest",
                        customUriScheme,
                        clientId,
                        sdkVersion,
                        SSOLoginTypeDetail.SWITCH_ACCOUNT,
                        version
                    )
                )
            }
        }
    }
}
