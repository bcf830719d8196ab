/*
 * Runs the account switch off the main thread and reports its progress through result as one-shot
 * Events: loading is posted first, then either success or the caught exception.
 */
package app.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.ui.events.Event
import app.ui.events.Resource
import app.ui.events.postError
import app.ui.events.postLoading
import app.ui.events.postSuccess
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LoginViewModel(app: Application) : AndroidViewModel(app) {
    private val mutableResult = MutableLiveData<Event<Resource<Unit>>>()
    val result: LiveData<Event<Resource<Unit>>> = mutableResult

    /**
     * With a single thread, repeated login() calls queue and run one after another.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()

    private fun runLogin() {
        mutableResult.postLoading()
        try {
            LoginSupport.switchAccount(getApplication())
            mutableResult.postSuccess(Unit)
        } catch (e: Exception) {
            mutableResult.postError(e)
        }
    }

    fun login() {
        executor.execute(::runLogin)
    }

    override fun onCleared() {
        (executor as? ExecutorService)?.shutdown()
        super.onCleared()
    }

    companion object

}
