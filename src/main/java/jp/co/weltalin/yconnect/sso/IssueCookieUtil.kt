/*
 * Issues cookies one call at a time behind a single process-wide mutex. After checking that the
 * user is logged in, it runs the slogin use case only when the cookie repository reports no valid
 * cookie, building the request from SsoParams. Errors are logged and turned into
 * IssueCookieException codes, while cancellation passes through untouched. A caller waiting on the
 * lock checks cookie validity only after the previous holder has finished.
 */
package jp.co.weltalin.yconnect.sso

import jp.co.weltalin.yconnect.core.ult.YConnectCustomLogger
import jp.co.weltalin.yconnect.domain.repository.CookieRepository
import jp.co.weltalin.yconnect.domain.usecase.SloginException
import jp.co.weltalin.yconnect.domain.usecase.SloginUseCase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import params.SsoParams
import slogin.SloginRequest

internal object IssueCookieUtil {
    private val mutex = Mutex()
    /**
     * Each required field that is null fails at once with its own error code, before any network
     * work. The state field is optional and is passed as is.
     */
    private fun buildSloginRequest(dto: SsoParams): SloginRequest {
        val idToken = dto.idToken ?: throw IssueCookieException(IssueCookieError.INVALID_IDTOKEN_ERROR)
        val snonce = dto.snonce ?: throw IssueCookieException(IssueCookieError.INVALID_SNONCE_ERROR)
        val customUriScheme = dto.customUriScheme
            ?: throw IssueCookieException(IssueCookieError.INVALID_CUSTOM_URI_SCHEME_ERROR)
        val clientId = dto.clientId ?: throw IssueCookieException(IssueCookieError.INVALID_CLIENT_ID_ERROR)
        return SloginRequest(
            idToken,
            snonce,
            "suggest",
            clientId,
            dto.state,
            SSOLoginTypeDetail.SWITCH_ACCOUNT,
            customUriScheme
        )
    }

    suspend fun slogin(
        dto: SsoParams,
        sloginUseCase: SloginUseCase,
        cookieRepository: CookieRepository,
        customLogger: YConnectCustomLogger
    ) {
        // The start event is logged before taking the lock, so with concurrent callers several
        // start events can appear before any success or failure.
        customLogger.logEvent("issue", "cookie", "start")
        mutex.withLock {
            try {
                if (!dto.isLoggedIn) {
                    throw IssueCookieException(IssueCookieError.NATIVE_LOGGED_OUT_ERROR)
                }

                // A valid cookie skips slogin entirely, and the call still logs success.
                if(!cookieRepository.hasValidCookie()) {
                    sloginUseCase(buildSloginRequest(dto)).getOrThrow()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                customLogger.logEvent("issue", "cookie", "failure")
                // Every failure but cancellation leaves as IssueCookieException. Unmatched errors,
                // including SystemServerError and EmptyCookieError, become SYSTEM_SERVER_ERROR.
                throw when (e) {
                    is IssueCookieException -> e
                    is SloginException.NetworkError -> IssueCookieException(
                        IssueCookieError.NETWORK_ERROR
                    )

                    is SloginException.ResponseUrlError.NeedReLoginError -> IssueCookieException(
                        IssueCookieError.NEED_RELOGIN_ERROR
                    )

                    else -> IssueCookieException(IssueCookieError.SYSTEM_SERVER_ERROR)
                }
            }
            customLogger.logEvent("issue", "cookie", "success")
        }
    }
}
