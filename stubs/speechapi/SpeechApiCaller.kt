// Stand-in for the speech SDK's feedback upload (absent from the tree): posts the encoded audio to
// url, the feedback event as the query.
package speechapi

import app.network3.ApiClient
import app.qualanex.QualaNexParams
import java.net.URLEncoder

class SpeechApiCaller(private val apiClient: ApiClient, private val url: String) : ApiCaller {
    override fun send(params: QualaNexParams) {
        val bytes = ByteArray(params.buffer.remaining()).also { params.buffer.duplicate().get(it) }
        val event = URLEncoder.encode(params.toFeedback().toString(), "UTF-8")
        apiClient.postBytes("application/octet-stream", "$url?event=$event", bytes)
    }
}
