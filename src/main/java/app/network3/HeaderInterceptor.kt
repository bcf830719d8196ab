/*
 * Adds a fixed set of headers to every request. header() replaces any existing value that has the
 * same name.
 */
package app.network3

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val headers: Map<String, String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        for ((key, value) in headers) {
            request.header(key, value)
        }
        return chain.proceed(request.build())
    }
}
