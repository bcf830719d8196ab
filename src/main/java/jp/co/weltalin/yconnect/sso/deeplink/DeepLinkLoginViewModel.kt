/*
 * Runs a deep-link login on the view model's coroutine scope and publishes Success or Failure
 * through a shared flow. The factory takes the use case from the creation extras under sloginKey,
 * so whoever creates the view model must put it there. slogin checks the deep-link parameters,
 * builds the request and runs the use case. Any thrown exception or failed result becomes Failure.
 */
package jp.co.weltalin.yconnect.sso.deeplink

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.viewModelFactory
import jp.co.weltalin.yconnect.domain.usecase.SloginUseCase
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import slogin.SloginRequest

public class DeepLinkLoginViewModel(
    private val sloginUseCase: SloginUseCase,
) : ViewModel() {

    /**
     * replay = 1 keeps the latest result, so a collector that subscribes after the emission, for
     * example after a configuration change, still receives it.
     */
    private val loginResults = MutableSharedFlow<LoginResult>(replay = 1)
    public val loginResultFlow: SharedFlow<LoginResult> = loginResults

    public sealed interface LoginResult {
        public data object Success : LoginResult
        public data object Failure : LoginResult
    }

    public companion object {
        public val sloginKey: CreationExtras.Key<SloginUseCase> = object : CreationExtras.Key<SloginUseCase> {}

        public val factory: ViewModelProvider.Factory =
            viewModelFactory { addInitializer(DeepLinkLoginViewModel::class) { createViewModel(this) } }

        private fun createViewModel(extras: CreationExtras): DeepLinkLoginViewModel {
            // Throws if no use case was stored under sloginKey, because the lookup then yields
            // null and the cast fails.
            val sloginUseCase = extras[sloginKey] as SloginUseCase
            return DeepLinkLoginViewModel(sloginUseCase)
        }
    }

    public fun slogin(dlToken: String?, snonce: String?, clientId: String?, uriScheme: String?, sdkVersion: String) {
        viewModelScope.launch {
            runCatching {
                // getOrThrow rethrows a failed result, so runCatching sends it to Failure in the
                // same way as a null parameter from buildLoginRequest.
                sloginUseCase(buildLoginRequest(dlToken, snonce, clientId, uriScheme, sdkVersion)).getOrThrow()
            }.onSuccess {
                loginResults.emit(LoginResult.Success)
            }.onFailure {
                loginResults.emit(LoginResult.Failure)
            }
        }
    }

    /**
     * Any null parameter throws before the use case runs. The login type is fixed to "deeplink",
     * and the redirect URI comes from uriScheme.
     */
    private fun buildLoginRequest(dlToken: String?, snonce: String?, clientId: String?, uriScheme: String?, sdkVersion: String): SloginRequest {
        return SloginRequest(
            dlToken ?: throw Exception("token is null"),
            snonce ?: throw Exception("nonce is null"),
            "deeplink",
            clientId ?: throw Exception("clientId is null"),
            sdkVersion,
            SSOLoginTypeDetail.DEEP_LINK_LOGIN,
            uriScheme ?: throw Exception("redirectUri is null"),
        )
    }
}
