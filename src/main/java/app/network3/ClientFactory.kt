/*
 * Creates OkHttpClient instances. It adds a HeaderInterceptor when headers are given. When the
 * Diagnostics logger is enabled, it also adds a logging interceptor that forwards each line to
 * that logger.
 */
package app.network3

import diagnostics.Diagnostics
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object ClientFactory {

    fun createClient(headers: Map<String, String>?) : OkHttpClient =
        OkHttpClient.Builder().apply {
            if (headers != null) {
                addInterceptor(HeaderInterceptor(headers))
            }
            // The check runs only when the client is built, so enabling the logger later does not
            // change clients that already exist.
            if (Diagnostics.instance.logger().isEnabled) {
                val loggingInterceptor = HttpLoggingInterceptor(HttpLogger)
                // BODY logs request and response lines, headers and bodies.
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                addInterceptor(loggingInterceptor)
            }
        }.build()

    private object HttpLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Diagnostics.instance.logger().log(message)
        }
    }

}
