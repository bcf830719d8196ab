/*
 * Holds the single repository that serves emergency data to the app. initialize must run before
 * data or loadDummyJson is used, because the lateinit repository throws until it is assigned. It
 * connects an HTTP data source for the chosen environment URL to a JSON parser.
 */
package emg4

import android.content.Context
import androidx.lifecycle.LiveData
import app.endpoints.ApiEndpoint
import app.util2.BuildEnvironment
import emergency.DataLoader
import emergency.EmgHttpDataSource
import emergency.EmgJsonParser
import emergency2.EmergencyData
import jp.co.weltalin.android.appnativeemg.appnativeemg.exception.EmgException

object EmgClient {
    private lateinit var repository: EmgRepository

    fun initialize(context: Context, option: EmgEnvironment) {
        // With an API server named for the build (BuildEnvironment), the data comes from there.
        val url = BuildEnvironment.apiBaseUrl?.let { ApiEndpoint(option.url).onServer(it).url } ?: option.url
        repository = EmgRepository(DataLoader(EmgHttpDataSource(context, url),
                EmgJsonParser()))
    }

    val data: LiveData<EmergencyData>
        get() = repository.liveData

    @Throws(EmgException::class)
    fun loadDummyJson(dummyJson: String) {
        val emergencyData: EmergencyData = EmgJsonParser().parse(dummyJson)
        repository.liveData.setValue(emergencyData)
    }

    enum class EmgEnvironment(val url: String) {
        Miniy("https://dev-api.example/v1/data/emg?appid=YOUR_DEV_APP_ID"),
        AllIn("https://gist.example/gist/example-user/389b0dd951655a26a33037a39db5438a/raw/479508b9b0fe69b8a722b45836135337c0dd23a9/3_4.json"),
        Production("https://api.example/v1/data/emg?appid=YOUR_APP_ID");
    }
}
