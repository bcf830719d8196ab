/*
 * Loads emergency data lazily. The LiveData starts a fetch on the executor each time it gains an
 * active observer and posts the loaded value back.
 */
package emg4

import androidx.lifecycle.MutableLiveData
import app.logging.Logger
import app.logging.LoggerRegistry
import emergency.DataLoader
import emergency2.EmergencyData
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class EmgRepository(private val fetcher: DataLoader<String, EmergencyData>, private val executor: Executor = Executors.newSingleThreadExecutor(), private val logger: Logger = LoggerRegistry.logger) {

    val liveData: MutableLiveData<EmergencyData> = RepositoryLiveData()

    inner class RepositoryLiveData : MutableLiveData<EmergencyData>() {
        override fun onActive() {
            executor.execute(FetchTask())
        }

        internal inner class FetchTask : Runnable {

            /**
             * postValue is used because this runs on the executor thread. A failed load is only
             * logged and leaves the previous value in place.
             */
            override fun run() {
                try {
                    val data: EmergencyData = fetcher.load()
                    postValue(data)
                } catch (e: Exception) {
                    logger.logError("exception in ${this@RepositoryLiveData.javaClass.simpleName}", e)
                }
            }
        }
    }
}
