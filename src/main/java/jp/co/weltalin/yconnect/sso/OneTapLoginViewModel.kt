/*
 * Runs a single sign-on login through SloginUseCase and reports each outcome as a State on
 * eventFlow. The screen collects eventFlow while slogin runs the use case in viewModelScope. On a
 * NeedReLoginError, the shared ID token is first cleared through DeleteSharedIdToken, and only
 * then is Failure sent. Instances come from factory, which needs both dependencies supplied as
 * CreationExtras under the keys declared here.
 */
package jp.co.weltalin.yconnect.sso

import aidl.DeleteSharedIdToken
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import slogin.SloginRequest
import jp.co.weltalin.yconnect.domain.usecase.SloginException
import jp.co.weltalin.yconnect.domain.usecase.SloginUseCase
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class OneTapLoginViewModel(
    private val sloginUseCase: SloginUseCase,
    private val deleteSharedIdToken: DeleteSharedIdToken,
) : ViewModel() {

    /**
     * replay = 1 hands the latest State to a collector that subscribes after the emit, such as one
     * restarted after recreation. DROP_OLDEST keeps emit from suspending and tryEmit from failing.
     */
    private val events =
        MutableSharedFlow<State>(
            replay = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

    val eventFlow: SharedFlow<State> = events.asSharedFlow()

    /**
     * Each call launches its own coroutine, so two overlapping calls can emit their results in
     * either order.
     */
    fun slogin(dto: SloginRequest) {
        viewModelScope.launch {
            sloginUseCase
                .invoke(dto)
                .onSuccess {
                    events.emit(State.Success)
                }
                .onFailure { exception ->
                    when (exception) {
                        // Delete the shared ID token, then report the failure.
                        is SloginException.ResponseUrlError.NeedReLoginError -> {
                            // tryEmit needs no coroutine, so it works inside this callback;
                            // Failure is sent only if the callback runs.
                            deleteSharedIdToken {
                                events.tryEmit(State.Failure)
                            }
                        }

                        else -> {
                            events.emit(State.Failure)
                        }
                    }
                }
        }
    }

    internal companion object {
        internal val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                createViewModel(this)
            }
        }

        private fun createViewModel(extras: CreationExtras): OneTapLoginViewModel {
            // A missing extra makes this cast throw, so both keys must be set whenever the factory
            // is used.
            val sloginUseCase = extras[sloginUseCaseKey] as SloginUseCase
            return OneTapLoginViewModel(
                sloginUseCase = sloginUseCase,
                deleteSharedIdToken = extras[deleteSharedIdTokenKey] as DeleteSharedIdToken,
            )
        }

        internal val deleteSharedIdTokenKey =
            object : CreationExtras.Key<DeleteSharedIdToken> {}

        internal val sloginUseCaseKey =
            object : CreationExtras.Key<SloginUseCase> {}
    }

    internal sealed interface State {
        data object Success : State

        data object Failure : State
    }
}
