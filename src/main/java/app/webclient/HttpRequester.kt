/*
 * Runs blocking HTTP GET requests over one shared OkHttp client and reports every outcome to a
 * listener instead of throwing. request builds the URL from optional query parameters, adds
 * headers, runs the call on the calling thread, then maps the response or the caught exception to
 * onSuccess or to a PlayerError in onFailure. The response is closed and the call cancelled on
 * every path, so callers are left holding nothing.
 */
package app.webclient

import android.net.Uri
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit
import yvp.player.error.PlayerError

class HttpRequester {
    interface ResponseListener {
        /**
         * statusCode and responseTime are set only when a response arrived; the exception paths
         * leave both null.
         */
        fun onFailure(error: PlayerError, statusCode: Int? = null, responseTime: Long? = null)
        fun onSuccess(body: String, statusCode: Int, responseTime: Long)
    }

    companion object {
        /**
         * Held in the companion so every instance shares one client and its connection pool;
         * connects and reads each time out after 3 seconds.
         */
        private val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(3000, TimeUnit.MILLISECONDS)
            .readTimeout(3000, TimeUnit.MILLISECONDS)
            .build()
    }

    fun request(
        urlStr: String,
        responseListener: ResponseListener?,
        params: Map<String, String>?,
        headers: Map<String, String>?,
    ): Unit {
        var call: Call? = null
        var response: Response? = null

        try {
            call = execute(urlStr, params, headers)
            response = toResponse(call)
            // Both timestamps come from OkHttp, so this is the milliseconds from sending the
            // request to receiving the response headers.
            val responseTime = response.receivedResponseAtMillis - response.sentRequestAtMillis

            // A successful response without a body is reported as a failure.
            val responseBody = if (response.isSuccessful) response.body else null
            if (responseBody != null) {
                responseListener?.onSuccess(responseBody.string(), response.code, responseTime)
            } else {
                responseListener?.onFailure(
                    PlayerError.withCause(PlayerError.CANNOT_CONNECT_TO_SERVER),
                    response.code,
                    responseTime
                )
            }
        } catch (e: IllegalArgumentException) {
            responseListener?.onFailure(PlayerError.withCause(PlayerError.MALFORMED_URL, e))
        } catch (e: SocketTimeoutException) {
            responseListener?.onFailure(PlayerError.withCause(PlayerError.CONNECTION_TIMEOUT, e))
        } catch (e: ProtocolException) {
            responseListener?.onFailure(PlayerError.withCause(PlayerError.UNAVAILABLE_PROTOCOL, e))
        } catch (e: IOException) {
            responseListener?.onFailure(PlayerError.withCause(PlayerError.UNAVAILABLE_IO, e))
        } catch (e: Exception) {
            responseListener?.onFailure(PlayerError.withCause(PlayerError.CANNOT_CONNECT_TO_SERVER, e))
        } finally {
            response?.close()
            call?.cancel()
        }
    }

    @Throws(MalformedURLException::class)
    internal fun execute(
        url: String,
        params: Map<String, String>?,
        headers: Map<String, String>?,
    ): Call {
        val buildUrl = buildUrl(url, params)

        val request = Request.Builder()
            .let { addHeaders(it, headers) }
            .get()
            .url(buildUrl)
            .build()

        return client.newCall(request)
    }

    @Throws(MalformedURLException::class)
    internal fun buildUrl(urlStr: String, params: Map<String, String>?): URL {
        return if (params == null) {
            URL(urlStr)
        } else {
            val builder = Uri.parse(urlStr).buildUpon()
            params.forEach {
                builder.appendQueryParameter(it.key, it.value)
            }
            URL(builder.toString())
        }
    }

    internal fun addHeaders(requestBuilder: Request.Builder, headers: Map<String, String>?): Request.Builder {
        headers?.forEach {
            requestBuilder.addHeader(it.key, it.value)
        }
        return requestBuilder
    }

    // Executes the call synchronously.
    internal fun toResponse(call: Call): Response {
        return call.execute()
    }
}
