/*
 * When its AsyncTimeout fires, this class closes the socket, which makes a blocked read or write
 * on it fail. It reports the timeout as a SocketTimeoutException.
 */
package app.bytes

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level

private class SocketAsyncTimeout(private val socket: Socket) : AsyncTimeout() {
    override fun timedOut() {
        try {
            socket.close()
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            // An AssertionError is logged like other close failures only when
            // isCausedByAssertion() holds; any other is rethrown.
            if (e.isCausedByAssertion()) {
                logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
            } else {
                throw e
            }
        }
    }

    override fun newTimeoutException(cause: IOException?): IOException {
        return SocketTimeoutException("timeout").apply {
            if (cause != null) {
                // When there is an original IOException, it is kept as the cause.
                initCause(cause)
            }
        }
    }
}
