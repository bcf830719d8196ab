package app.network3

import diagnostics.Diagnostics
import im.z_2
import wm.a_2

object ClientFactory {

    fun createClient(headers: Map<String, String>?) : z_2 =
        z_2.a_2().apply {
            // The header interceptor is registered before the logging one.
            if (headers != null) {
                a(HeaderInterceptor(headers))
            }
            // Logging is attached only while the diagnostics logger is enabled, and its output
            // goes to that logger.
            if (Diagnostics.instance.logger().isEnabled) {
                val loggingInterceptor = a_2(HttpLogger)
                loggingInterceptor.d(a_2.a_3.BODY)
                a(loggingInterceptor)
            }
        }.d()

    private object HttpLogger : a_2.b_2 {
        override fun a(message: String) {
            Diagnostics.instance.logger().log(message)
        }
    }

}
