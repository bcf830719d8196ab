package app.network3

import im.b0_2
import im.c0_2
import im.x_2
import im.z_2
import java.io.InterruptedIOException
import jp.co.weltalin.android.yjvoice2.internal.apicaller.HttpException
import jp.co.weltalin.android.yjvoice2.internal.apicaller.NetworkException

class OkHttpApiClient(private val httpClient: z_2) : ApiClient {

    /**
     * With null headers the client is built without a header interceptor.
     */
    constructor(headers: Map<String, String>?) : this(ClientFactory.createClient(headers))

    private fun sendRequest(url: String, body: c0_2): String {
        val request = b0_2.a_2().p(url).j(body).b()
        return execute(request)
    }

    private fun execute(request: b0_2): String {
        return try {
            val response = httpClient.b(request).h()
            val responseBody = response.c()

            // Text is returned only when this check passes and a body exists; otherwise
            // HttpException is thrown with the body text, if any.
            if (response.g0() && responseBody != null) {
                responseBody.string()
            } else {
                throw HttpException(response.G(), responseBody?.string())
            }
        } catch (e: Exception) {
            // Interruption and NetworkException pass through unchanged; any other exception,
            // including the HttpException above, is wrapped in NetworkException.
            when (e) {
                is InterruptedIOException, is NetworkException -> throw e
                else -> throw NetworkException(null, e)
            }
        }
    }

    /**
     * Text is encoded and routed through postBytes, so both calls build requests the same way.
     */
    override fun post(contentType: String, url: String, body: String) =
        postBytes(contentType, url, body.toByteArray(ul.d_2.b))

    override fun postBytes(contentType: String, url: String, body: ByteArray) =
        sendRequest(url, c0_2.create(x_2.g(contentType), body))

    override fun close() {
        httpClient.o().a()
    }

}
