/*
 * Makes blocking POST requests with OkHttp and returns the response body text. String bodies are
 * encoded as UTF-8 and then follow the byte-array path. Failures reach the caller as exceptions
 * rather than return values.
 */
package app.network3

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.InterruptedIOException
import jp.co.weltalin.android.yjvoice2.internal.apicaller.HttpException
import jp.co.weltalin.android.yjvoice2.internal.apicaller.NetworkException

class OkHttpApiClient(private val httpClient: OkHttpClient) : ApiClient {

    constructor(headers: Map<String, String>?) : this(ClientFactory.createClient(headers))

    private fun sendRequest(url: String, body: RequestBody): String {
        val request = Request.Builder().url(url).post(body).build()
        return execute(request)
    }

    /**
     * The call runs synchronously on the caller's thread. A non-successful status or a missing
     * body throws HttpException carrying the code and body text. That exception is caught by the
     * catch below, so it reaches the caller unchanged only if it is a NetworkException, and
     * otherwise it is wrapped.
     */
    private fun execute(request: Request): String {
        return try {
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body

            if (response.isSuccessful && responseBody != null) {
                responseBody.string()
            } else {
                throw HttpException(response.code, responseBody?.string())
            }
        } catch (e: Exception) {
            // InterruptedIOException, which includes OkHttp timeouts, and NetworkException are
            // rethrown unchanged. Every other exception is wrapped in a NetworkException with a
            // null first argument.
            when (e) {
                is InterruptedIOException, is NetworkException -> throw e
                else -> throw NetworkException(null, e)
            }
        }
    }

    override fun post(contentType: String, url: String, body: String) =
        postBytes(contentType, url, body.toByteArray(Charsets.UTF_8))

    override fun postBytes(contentType: String, url: String, body: ByteArray) =
        sendRequest(url, body.toRequestBody(contentType.toMediaType()))

    override fun close() {
        // Cancels the queued and running calls of this client's dispatcher. A call in progress
        // then fails with an exception.
        httpClient.dispatcher.cancelAll()
    }

}
