/*
 * Switches the signed-in account by building an slogin request from nullable inputs, running it on
 * viewModelScope, saving the yid on success, and reporting loading, success or error as one-shot
 * events on a LiveData. Missing inputs and use-case failures both take the same failure path and
 * are posted as a SwitchAccountException. Instances are built only through the companion
 * initializer, which reads the three dependencies from CreationExtras under the companion's keys.
 */
package jp.co.weltalin.yconnect.sso

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.viewModelFactory
import jp.co.weltalin.yconnect.domain.usecase.SloginException
import jp.co.weltalin.yconnect.domain.usecase.SloginUseCase
import kotlinx.coroutines.launch
import app.ui.events.Event
import app.ui.events.Resource
import app.ui.events.postError
import app.ui.events.postLoading
import app.ui.events.postSuccess
import slogin.SloginRequest
import jp.co.weltalin.yconnect.core.ult.YConnectCustomLogger
import usecase.SaveLoginYidUseCase

class SwitchAccountViewModel internal constructor(
    private val sloginUseCase: SloginUseCase,
    private val saveLoginYidUseCase: SaveLoginYidUseCase,
    private val customLogger: YConnectCustomLogger,
) :
    ViewModel() {

    /**
     * Only this class posts to the mutable holder; observers get the read-only view through
     * result.
     */
    private val mutableResult = MutableLiveData<Event<Resource<Unit>>>()
    internal val result: LiveData<Event<Resource<Unit>>> = mutableResult

    /**
     * Checks run in a fixed order and the first null wins: with idToken and clientId both null,
     * the error is INVALID_IDTOKEN_ERROR. It is called inside runCatching in switch, so these
     * throws become posted errors and never escape.
     */
    private fun buildSwitchRequest(
        idToken: String?,
        snonce: String?,
        customUriScheme: String?,
        clientId: String?,
        sdkVersion: String,
    ): SloginRequest {
        if (idToken == null) {
            throw SwitchAccountException(SwitchAccountError.INVALID_IDTOKEN_ERROR)
        }
        if (snonce == null) {
            throw SwitchAccountException(SwitchAccountError.INVALID_SNONCE_ERROR)
        }
        if (customUriScheme == null) {
            throw SwitchAccountException(SwitchAccountError.INVALID_CUSTOM_URI_SCHEME_ERROR)
        }
        if (clientId == null) {
            throw SwitchAccountException(SwitchAccountError.INVALID_CLIENT_ID_ERROR)
        }
        // loginType is always "suggest", and the custom URI scheme becomes the redirect URI.
        return SloginRequest(
            token = idToken,
            snonce = snonce,
            loginType = "suggest",
            clientId = clientId,
            sdk = sdkVersion,
            loginTypeDetail = SSOLoginTypeDetail.SWITCH_ACCOUNT,
            redirectUri = customUriScheme
        )
    }

    fun switch(
        yid: String,
        idToken: String?,
        snonce: String?,
        customUriScheme: String?,
        clientId: String?,
        sdkVersion: String
    ) {
        // The start entry is logged on the calling thread before the coroutine is launched.
        customLogger.log("switch_account", "", "start")
        viewModelScope.launch {
            // Loading is posted first, so observers see it before the success or error for the
            // same call.
            mutableResult.postLoading()

            runCatching {
                val sloginRequest = buildSwitchRequest(idToken, snonce, customUriScheme, clientId, sdkVersion)
                // getOrThrow rethrows a failed use-case Result, so it reaches the same onFailure
                // as the validation exceptions.
                sloginUseCase(sloginRequest).getOrThrow()
            }.onSuccess {
                // The yid is saved only after slogin succeeds, and before success is posted.
                saveLoginYidUseCase.save(yid)
                customLogger.log("switch_account", "", "success")
                mutableResult.postSuccess(Unit)
            }.onFailure { throwable ->
                customLogger.log("switch_account", "", "failure")
                // Validation exceptions pass through unchanged; NeedReLoginError maps to
                // NEED_RELOGIN_ERROR and NetworkError to NETWORK_ERROR; any other throwable
                // becomes SYSTEM_SERVER_ERROR.
                val error = when (throwable) {
                    is SwitchAccountException -> throwable
                    is SloginException.ResponseUrlError.NeedReLoginError ->
                        SwitchAccountException(SwitchAccountError.NEED_RELOGIN_ERROR)
                    is SloginException.NetworkError ->
                        SwitchAccountException(SwitchAccountError.NETWORK_ERROR)
                    else -> SwitchAccountException(SwitchAccountError.SYSTEM_SERVER_ERROR)
                }
                mutableResult.postError(error)
            }
        }
    }

    companion object {
        /**
         * Keys match by object identity, so the caller must put each dependency into the extras
         * under these exact instances.
         */
        internal val sloginUseCaseKey =
            object : CreationExtras.Key<SloginUseCase> {}
        internal val saveLoginYidUseCaseKey =
            object : CreationExtras.Key<SaveLoginYidUseCase> {}
        internal val customLoggerKey =
            object : CreationExtras.Key<YConnectCustomLogger> {}

        internal val initializer = viewModelFactory {
            addInitializer(SwitchAccountViewModel::class) {
                createViewModel(this)
            }
        }

        /**
         * Each extra is cast to a non-null type, so creation throws if any of the three keys is
         * missing from the extras.
         */
        private fun createViewModel(extras: CreationExtras): SwitchAccountViewModel {
            return SwitchAccountViewModel(
                extras[sloginUseCaseKey] as SloginUseCase,
                extras[saveLoginYidUseCaseKey] as SaveLoginYidUseCase,
                extras[customLoggerKey] as YConnectCustomLogger
            )
        }
    }
}
