/*
 * Defines the callbacks an HTTP/2 stream handler receives for request headers, response headers,
 * body data and stream resets, the first three returning a Boolean. NO_OP is a shared instance
 * that returns true from all of them and discards data.
 */
package app.http2

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

internal interface Http2Listener {
    fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean
    fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean
    fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean
    fun rstStream(streamId: Int, errorCode: ErrorCode)

    companion object {
        @JvmField
        val NO_OP: Http2Listener = NoOpListener()

        private class NoOpListener : Http2Listener {
            override fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean = true
            override fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean = true
            override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
                // Skipping byteCount bytes consumes the payload, so the source is left just past
                // it.
                source.skip(byteCount.toLong())
                return true
            }

            override fun rstStream(streamId: Int, errorCode: ErrorCode) {
            }
        }
    }
}
