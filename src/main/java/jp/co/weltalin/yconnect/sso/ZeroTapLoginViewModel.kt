/*
 * Runs an slogin request on viewModelScope and publishes a bare Success or Failure on a shared
 * flow that replays the latest result. When the failure is NeedReLoginError, the shared ID token
 * is deleted first and Failure is emitted from that deletion's callback. Instances are built only
 * through the companion initializer from CreationExtras.
 */
package jp.co.weltalin.yconnect.sso

import aidl.DeleteSharedIdToken
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.viewModelFactory
import jp.co.weltalin.yconnect.domain.usecase.SloginException
import jp.co.weltalin.yconnect.domain.usecase.SloginUseCase
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import slogin.SloginRequest

class ZeroTapLoginViewModel internal constructor(
    private val sloginUseCase: SloginUseCase,
    private val deleteSharedIdToken: DeleteSharedIdToken,
) : ViewModel() {

    // Keeps only the latest result for late collectors
    private val mutableEvents = MutableSharedFlow<LoginResult>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * A collector that subscribes after a result was emitted still receives that one result from
     * the replay cache.
     */
    internal val events: SharedFlow<LoginResult> = mutableEvents.asSharedFlow()

    fun slogin(dto: SloginRequest) {
        viewModelScope.launch {
            // onSuccess and onFailure on Result are inline, which lets their lambdas call the
            // suspending emit.
            sloginUseCase(dto)
                .onSuccess {
                    mutableEvents.emit(LoginResult.Success)
                }
                .onFailure {
                    when (it) {
                        is SloginException.ResponseUrlError.NeedReLoginError -> {
                            // Failure is emitted only when deleteSharedIdToken invokes its
                            // callback; tryEmit does not suspend, and with replay 1 and
                            // DROP_OLDEST it drops the older value instead of failing.
                            deleteSharedIdToken {
                                mutableEvents.tryEmit(LoginResult.Failure)
                            }
                        }
                        else -> {
                            // Other failures, including network ones, emit Failure without
                            // deleting the shared token.
                            mutableEvents.emit(LoginResult.Failure)
                        }
                    }
                }
        }
    }

    companion object {
        internal val sloginUseCaseKey =
            object : CreationExtras.Key<SloginUseCase> {}
        internal val deleteSharedIdTokenKey =
            object : CreationExtras.Key<DeleteSharedIdToken> {}

        internal val initializer = viewModelFactory {
            addInitializer(ZeroTapLoginViewModel::class) {
                createViewModel(this)
            }
        }

        /**
         * Both casts are to non-null types, so creation throws if either key is missing from the
         * extras.
         */
        private fun createViewModel(extras: CreationExtras): ZeroTapLoginViewModel {
            return ZeroTapLoginViewModel(
                extras[sloginUseCaseKey] as SloginUseCase,
                extras[deleteSharedIdTokenKey] as DeleteSharedIdToken,
            )
        }
    }

    /**
     * Only two outcomes are published, and neither carries an error cause.
     */
    sealed interface LoginResult {
        data object Success : LoginResult
        data object Failure : LoginResult
    }
}
