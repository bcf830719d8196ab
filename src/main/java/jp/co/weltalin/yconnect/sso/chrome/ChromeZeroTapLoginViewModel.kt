/*
 * Runs a single-flight login request and reports the result as a LoginState stream for the UI to
 * collect. The factory builds the view model from three objects passed in through CreationExtras.
 * slogin calls the login use case in viewModelScope. On failure it deletes the account and emits
 * Failure, first deleting the shared ID token when the error is NeedReLoginError. On success it
 * emits Success.
 */
package jp.co.weltalin.yconnect.sso.chrome

import aidl.DeleteSharedIdToken
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import slogin.SloginRequest
import jp.co.weltalin.yconnect.domain.usecase.SloginException
import jp.co.weltalin.yconnect.domain.usecase.SloginUseCase
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import usecase.DeleteAccountUseCase

internal class ChromeZeroTapLoginViewModel(
    private val sloginUseCase: SloginUseCase,
    private val deleteAccountUseCase: DeleteAccountUseCase,
    private val deleteSharedIdToken: DeleteSharedIdToken,
) : ViewModel() {
    /**
     * With replay = 1 and DROP_OLDEST, emitting never suspends and tryEmit always succeeds; the
     * newest state replaces the older one and is replayed to any collector that subscribes later.
     */
    private val events = MutableSharedFlow<LoginState>(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val eventFlow: SharedFlow<LoginState> = events.asSharedFlow()

    /**
     * Set before the coroutine starts and cleared once the result is handled, so repeated slogin
     * calls during a request are ignored.
     */
    private var isSigningIn = false

    companion object {
        /**
         * The keys are matched by object identity, so callers must put their objects into
         * CreationExtras under these exact instances.
         */
        val sloginUseCaseKey: CreationExtras.Key<SloginUseCase> =
            object : CreationExtras.Key<SloginUseCase> {}

        val deleteAccountKey: CreationExtras.Key<DeleteAccountUseCase> =
            object : CreationExtras.Key<DeleteAccountUseCase> {}

        val deleteSharedIdTokenKey: CreationExtras.Key<DeleteSharedIdToken> =
            object : CreationExtras.Key<DeleteSharedIdToken> {}

        /**
         * Each initializer reads its dependency from CreationExtras; if a key is absent, the cast
         * of the null result throws when the view model is created.
         */
        val viewModelFactory = InitializerViewModelFactoryBuilder().run {
            addInitializer(ChromeZeroTapLoginViewModel::class) {
                ChromeZeroTapLoginViewModel(
                    sloginUseCase = this[sloginUseCaseKey] as SloginUseCase,
                    deleteAccountUseCase = this[deleteAccountKey] as DeleteAccountUseCase,
                    deleteSharedIdToken = this[deleteSharedIdTokenKey] as DeleteSharedIdToken,
                )
            }
            build()
        }
    }

    /**
     * The account is deleted before Failure is emitted, so a collector reacting to Failure already
     * sees the account removed.
     */
    private fun onLoginFailed() {
        deleteAccountUseCase()
        events.tryEmit(LoginState.Failure)
    }

    fun slogin(dto: SloginRequest) {
        if (isSigningIn) {
            return
        }
        isSigningIn = true
        viewModelScope.launch {
            sloginUseCase(dto).onFailure {
                when (it) {
                    is SloginException.ResponseUrlError.NeedReLoginError -> {
                        // For a re-login error the failure path runs inside the callback, after
                        // the shared ID token deletion.
                        deleteSharedIdToken {
                            onLoginFailed()
                        }
                    }

                    else -> onLoginFailed()
                }
                // This runs right after deleteSharedIdToken is called, not inside its callback, so
                // the guard may be cleared before Failure is emitted.
                isSigningIn = false
            }.onSuccess { _ ->
                events.emit(LoginState.Success)
                isSigningIn = false
            }
        }
    }

    sealed interface LoginState {
        data object Failure : LoginState
        data object Success : LoginState
    }
}
