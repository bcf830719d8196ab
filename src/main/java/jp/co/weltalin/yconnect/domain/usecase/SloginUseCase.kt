/*
 * Runs the slogin exchange: asks the repository for a response URL, rejects empty or error URLs,
 * then fetches cookies for that URL using the stored device id and saves them. Any exception along
 * the way, including these SloginException values, comes back as a failed Result instead of
 * propagating. Repository failures are replaced by NetworkError, so their original cause is
 * dropped.
 */
package jp.co.weltalin.yconnect.domain.usecase

import android.content.Context
import android.net.Uri
import storage.AccountStorage
import jp.co.weltalin.yconnect.domain.repository.SloginRepository
import slogin.SloginRequest

class SloginUseCase(private val context: Context, private val sloginRepository: SloginRepository) {
    /**
     * Returns the URL unchanged only when it is non-empty and lacks the error path. For an error
     * URL, code=10500 gives NeedReLoginError, while code=11000 or no code gives SystemServerError.
     */
    private fun checkResponseUrl(responseUrl: String?): String {
        if (responseUrl.isNullOrEmpty()) {
            throw SloginException.EmptyResponseUrlError
        } else if (responseUrl.contains("/yconnect/v2/slogin/error")) {
            val code = Uri.parse(responseUrl).getQueryParameter("code")
            // Error codes below MAX_ERROR_STATUS require the user to log in again
            if (code != null && code.toInt() < MAX_ERROR_STATUS) {
                throw SloginException.ResponseUrlError.NeedReLoginError
            } else {
                throw SloginException.ResponseUrlError.SystemServerError
            }
        }
        return responseUrl
    }

    suspend operator fun invoke(dto: SloginRequest): Result<Unit> {
        return runCatching {
            val responseUrl = sloginRepository.requestSlogin(dto).getOrElse {
                throw SloginException.NetworkError
            }
            val url = checkResponseUrl(responseUrl)
            // The stored cookie value is what gets sent as the device id to fetchCookies.
            val deviceId = AccountStorage.getCookie(context)
            val cookies = sloginRepository.fetchCookies(url, deviceId).getOrElse {
                throw SloginException.NetworkError
            }

            // An empty result counts as failure, so nothing is saved and the caller sees
            // EmptyCookieError.
            if (cookies.isEmpty()) {
                throw SloginException.EmptyCookieError
            }
            AccountStorage.saveCookies(context, cookies)
        }
    }

    companion object {
        const val MAX_ERROR_STATUS = 11_000
    }
}
