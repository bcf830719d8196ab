/*
 * Contract for POST calls that return the response body as a String, plus close.
 */
package app.network3

interface ApiClient {
    fun post(contentType: String, url: String, body: String): String
    fun postBytes(contentType: String, url: String, body: ByteArray): String
    fun close()
}
