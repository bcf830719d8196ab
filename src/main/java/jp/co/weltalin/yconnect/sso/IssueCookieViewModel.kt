/*
 * Exposes cookie issuing to the UI. Calling slogin posts a loading state, runs
 * IssueCookieUtil.slogin in the ViewModel's scope, and then posts either success or the thrown
 * error. Observers read these updates through the read-only state property. The factory builds the
 * ViewModel from three dependencies passed in CreationExtras.
 */
package jp.co.weltalin.yconnect.sso

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import jp.co.weltalin.yconnect.core.ult.YConnectCustomLogger
import jp.co.weltalin.yconnect.domain.repository.CookieRepository
import jp.co.weltalin.yconnect.domain.usecase.SloginUseCase
import kotlinx.coroutines.launch
import params.SsoParams
import app.ui.events.Event
import app.ui.events.Resource
import app.ui.events.postError
import app.ui.events.postLoading
import app.ui.events.postSuccess

class IssueCookieViewModel(
    private val sloginUseCase: SloginUseCase,
    private val cookieRepository: CookieRepository,
    private val customLogger: YConnectCustomLogger
) : ViewModel() {
    private val _state: MutableLiveData<Event<Resource<Unit>>> =
        MutableLiveData()
    val state = _state as LiveData<Event<Resource<Unit>>>

    fun slogin(dto: SsoParams) {
        _state.postLoading()
        viewModelScope.launch {
            // runCatching turns any exception, including the IssueCookieException codes, into a
            // posted error, so nothing escapes to viewModelScope.
            runCatching {
               IssueCookieUtil.slogin(dto, sloginUseCase, cookieRepository, customLogger)
            }.onSuccess {
                _state.postSuccess(Unit)
            }.onFailure {
                _state.postError(it)
            }
        }
    }

    companion object {
        /**
         * Keys are anonymous objects compared by identity, so callers must store values under
         * these exact instances.
         */
        val cookieRepositoryKey = object : CreationExtras.Key<CookieRepository> {}
        val sloginUseCaseKey = object : CreationExtras.Key<SloginUseCase> {}
        val customLoggerKey = object : CreationExtras.Key<YConnectCustomLogger> {}

        val factory: ViewModelProvider.Factory  = viewModelFactory {
            initializer {
                // A missing key yields null and the cast then throws, so all three extras must be
                // supplied.
                val sloginUseCase = this[sloginUseCaseKey] as SloginUseCase
                val cookieRepository = this[cookieRepositoryKey] as CookieRepository
                val customLogger = this[customLoggerKey] as YConnectCustomLogger
                IssueCookieViewModel(sloginUseCase, cookieRepository, customLogger)
            }
        }
    }
}
