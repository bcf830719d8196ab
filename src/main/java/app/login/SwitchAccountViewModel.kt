/*
 * Runs an account switch on a background thread and reports loading, success or failure through an
 * Event-wrapped Resource LiveData. startSwitchAccount queues runSwitchAccount, which gathers the
 * stored ID token and snonce, the client ID and redirect URI, builds a SloginRequest and hands it
 * to switchAccount. switchAccount requests a redirect location, turns an error location into a
 * relogin or server error, then exchanges the location for cookies and stores the yid and cookies.
 * Any exception along the way is posted to result as an error.
 */
package app.login

import android.app.Application
import session.SessionStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.slogin.SloginRequest
import app.ui.events.Event
import app.ui.events.Resource
import app.ui.events.postError
import app.ui.events.postLoading
import app.ui.events.postSuccess
import storage.AccountStorage
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import jp.co.weltalin.yconnect.sso.SwitchAccountError
import jp.co.weltalin.yconnect.sso.SwitchAccountException
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import token.IdTokenParser

class SwitchAccountViewModel(app: Application) : AndroidViewModel(app) {
    private val mutableResult = MutableLiveData<Event<Resource<Unit>>>()
    val result: LiveData<Event<Resource<Unit>>> = mutableResult

    /**
     * A single thread runs queued switches one at a time in call order, so two rapid calls never
     * overlap.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()
    private val sessionStore: SessionStore = SessionStore.getInstance()
    private val loginManager: YJLoginManager = YJLoginManager.getInstance()

    fun startSwitchAccount(yid: String?) {
        executor.execute {
            runSwitchAccount(yid)
        }
    }

    private fun runSwitchAccount(yid: String?) {
        // Runs on the executor thread, not the main thread.
        mutableResult.postLoading()
        try {
            // A null, empty or blank yid fails here, before any storage or network access.
            if (yid.isNullOrBlank()) {
                throw Exception("yid is null or empty or consists solely of whitespace characters")
            }

            val idToken = sessionStore.getIdToken(getApplication(), yid)
                ?: throw Exception("IdToken is null")

            val nonce = sessionStore.getSnonce(getApplication())
                ?: throw Exception("snonce is null")

            val codeRedirectUri = loginManager.getRedirectUri()
            val clientId = loginManager.getClientId()
                ?: throw Exception("ClientId is null")
            val sdkVersion = YJLoginManager.getVersion()

            val idTokenParser = IdTokenParser(idToken)
            val version = idTokenParser.version

            val sloginRequest = SloginRequest(
                idToken,
                nonce,
                "suggest",
                codeRedirectUri,
                clientId,
                sdkVersion,
                SSOLoginTypeDetail.SWITCH_ACCOUNT,
                version
            )

            // Success is posted only if switchAccount returned without throwing, that is after the
            // yid and cookies were saved.
            switchAccount(yid, sloginRequest)
            mutableResult.postSuccess(Unit)
        } catch (e: Exception) {
            mutableResult.postError(e)
        }

    }

    /**
     * Runs synchronously on the caller's thread; an IOException from either request is mapped to
     * NETWORK_ERROR.
     */
    @Throws(SwitchAccountException::class)
    fun switchAccount(yid: String, sloginRequest: SloginRequest) {
        val locationHeader = try {
            sloginRequest.requestRedirectLocation()
        } catch (e: IOException) {
            throw SwitchAccountException(SwitchAccountError.NETWORK_ERROR)
        }
        if (locationHeader.isNullOrEmpty()) {
            throw SwitchAccountException(SwitchAccountError.SYSTEM_SERVER_ERROR)
        }
        if (sloginRequest.isErrorUrl(locationHeader)) {
            val code = sloginRequest.extractCode(locationHeader)
            // Example: an error location carrying code 10500 gives NEED_RELOGIN_ERROR, while 11000
            // or above, or no code at all, gives SYSTEM_SERVER_ERROR.
            if (code != null && code.toInt() < 11000) {
                throw SwitchAccountException(SwitchAccountError.NEED_RELOGIN_ERROR)
            }
            throw SwitchAccountException(SwitchAccountError.SYSTEM_SERVER_ERROR)
        }
        // The stored cookie value is sent as deviceId with the code request.
        val deviceId = AccountStorage.getCookie(getApplication())
        val cookies = try {
            sloginRequest.requestCodes(locationHeader, deviceId)
        } catch (e: IOException) {
            throw SwitchAccountException(SwitchAccountError.NETWORK_ERROR)
        }
        if (cookies == null || cookies.isEmpty()) {
            throw SwitchAccountException(SwitchAccountError.SYSTEM_SERVER_ERROR)
        }
        // Saving happens only after a non-empty cookie result, so any earlier failure leaves the
        // stored yid and cookies untouched.
        SessionStore.getInstance().saveYid(getApplication(), yid)
        AccountStorage.saveCookies(getApplication(), cookies)
    }

    override fun onCleared() {
        super.onCleared()
        (executor as? ExecutorService)?.shutdown()
    }

    companion object
}
