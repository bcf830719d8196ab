package app.network3

import im.d0_2
import im.w_2

/**
 * Every configured header entry is applied to the request before the chain continues.
 */
class HeaderInterceptor(private val headers: Map<String, String>) : w_2 {
    override fun intercept(chain: w_2.a_2): d0_2 {
        val request = chain.i().i()
        for ((key, value) in headers) {
            request.g(key, value)
        }
        return chain.a(request.b())
    }
}
