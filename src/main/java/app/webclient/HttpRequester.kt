package app.webclient

import android.net.Uri
import im.b0_2
import im.d0_2
import im.e_2
import im.z_2
import java.io.IOException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit
import yvp.player.error.PlayerError

class HttpRequester {
    interface ResponseListener {
        fun onFailure(error: PlayerError, statusCode: Int? = null, responseTime: Long? = null)
        fun onSuccess(body: String, statusCode: Int, responseTime: Long)
    }

    companion object {
        /**
         * Built once and shared by every HttpRequester instance.
         */
        private val client: z_2 = z_2().C()
            .g(3000, TimeUnit.MILLISECONDS)
            .R(3000, TimeUnit.MILLISECONDS)
            .d()
    }

    /**
     * Blocks the calling thread. Results reach the listener on that thread, and a null listener
     * discards them.
     */
    fun request(
        urlStr: String,
        responseListener: ResponseListener?,
        params: Map<String, String>?,
        headers: Map<String, String>?,
    ): Unit {
        // Declared outside the try so the finally block can release whatever was created before a
        // failure.
        var call: e_2? = null
        var response: d0_2? = null

        try {
            call = execute(urlStr, params, headers)
            response = toResponse(call)
            val responseTime = response.E0() - response.G0()

            // A successful response without a body is reported as a failure.
            val responseBody = if (response.g0()) response.c() else null
            if (responseBody != null) {
                // The body is read here, before the finally block closes the response.
                responseListener?.onSuccess(responseBody.string(), response.G(), responseTime)
            } else {
                responseListener?.onFailure(
                    PlayerError.create(PlayerError.CANNOT_CONNECT_TO_SERVER),
                    response.G(),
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
            // Runs on every path. The safe calls cover failures before either value was assigned.
            response?.close()
            call?.cancel()
        }
    }

    @Throws(MalformedURLException::class)
    internal fun execute(
        url: String,
        params: Map<String, String>?,
        headers: Map<String, String>?,
    ): e_2 {
        val buildUrl = buildUrl(url, params)

        val request = b0_2.a_2()
            .let { addHeaders(it, headers) }
            .e()
            .q(buildUrl)
            .b()

        return client.b(request)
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

    /**
     * Null headers leave the builder unchanged. The same builder is returned for chaining.
     */
    internal fun addHeaders(requestBuilder: b0_2.a_2, headers: Map<String, String>?): b0_2.a_2 {
        headers?.forEach {
            requestBuilder.a(it.key, it.value)
        }
        return requestBuilder
    }

    // Executes the call synchronously.
    internal fun toResponse(call: e_2): d0_2 {
        return call.h()
    }
}
