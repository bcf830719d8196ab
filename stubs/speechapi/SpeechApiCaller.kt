// Stand-in for the speech SDK's feedback upload (absent from the tree): posts the encoded audio to
// url, the feedback event as the query. With a development API server set (app.api.baseUrl), it goes to
// url's path on that server, as the app's other APIs do.
package speechapi

import app.network3.ApiClient
import app.util2.BuildEnvironment
import app.qualanex.QualaNexParams
import java.net.URI
import java.net.URLEncoder

class SpeechApiCaller(private val apiClient: ApiClient, private val url: String) : ApiCaller {
    override fun send(params: QualaNexParams) {
        val bytes = ByteArray(params.buffer.remaining()).also { params.buffer.duplicate().get(it) }
        val event = URLEncoder.encode(params.toFeedback().toString(), "UTF-8")
        val target = BuildEnvironment.apiBaseUrl?.let { it + URI(url).path } ?: url
        apiClient.postBytes("application/octet-stream", "$target?event=$event", bytes)
    }
}
