// Stand-in for the login SDK's HTTP client (jp.co.weltalin.yconnect.core.http, not served by any
// registry): one request over HttpURLConnection that does not follow redirects, keeping the
// response headers, the cookies it set and the body for the caller to read afterwards.
package jp.co.weltalin.yconnect.core.http

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class HttpClient {
    var responseHeaders: Map<String, String> = emptyMap()
        private set
    private var cookies: List<String> = emptyList()
    var responseBody: String = ""
        private set

    fun get(url: String, parameters: HttpParameters?, headers: HttpHeaders?) {
        val query = parameters?.let { encode(it) }
        request(if (query.isNullOrEmpty()) url else "$url?$query", "GET", headers, null, null)
    }

    fun post(url: String, parameters: HttpParameters?, headers: HttpHeaders?) {
        request(url, "POST", headers, parameters?.let { encode(it) }.orEmpty(), "application/x-www-form-urlencoded")
    }

    fun getCookies(): List<String> = cookies

    private fun encode(parameters: HttpParameters): String =
        parameters.entries.filter { it.value != null }
            .joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }

    private fun request(url: String, method: String, headers: HttpHeaders?, body: String?, contentType: String?) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                contentType?.let { connection.setRequestProperty("Content-Type", it) }
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            responseHeaders = connection.headerFields.filterKeys { it != null }
                .mapValues { it.value.joinToString(",") }
            cookies = connection.headerFields["Set-Cookie"].orEmpty()
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            responseBody = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            connection.disconnect()
        }
    }
}
