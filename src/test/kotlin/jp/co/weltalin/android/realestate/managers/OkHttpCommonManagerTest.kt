/*
 * Sends GET requests through OkHttpCommonManager.executeWithMethod and checks the responseCode,
 * json and exception each result carries. The server is a field, and JUnit builds a new instance
 * for each test, so every test starts its own LocalApiServer and stop shuts it down afterwards.
 */
package jp.co.weltalin.android.realestate.managers

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager.CallbackType
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager.SendType
import localapi.LocalApiServer
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.ServerSocket

/** The app's HTTP client on the local API server's answers: an error status, a body that is no JSON, no server at all. */
@RunWith(RobolectricTestRunner::class)
class OkHttpCommonManagerTest {
    private val server = LocalApiServer()
    /**
     * start returns the base URL that each test puts before its path.
     */
    private val base = server.start()

    @After
    fun stop() = server.stop()

    /**
     * The !! turns a null result into a failed test rather than a later, less clear assertion.
     */
    private fun send(url: String, type: CallbackType, retry: OkHttpCommonManager.RetryParam? = null) =
        OkHttpCommonManager("test").executeWithMethod(OkHttpCommonManager.RequestParam().apply {
            this.url = url
            callbackType = type
            retryParam = retry
        }, SendType.SEND_GET)!!

    @Test
    fun errorStatusGivesItsBodyAsJsonOnlyWhenAskedFor() {
        // The server has no such path and answers 404. With CALLBACK_JSON the json stays null,
        // while CALLBACK_JSON_WITH_BODY parses the error body, which contains E404.
        val plain = send("$base/no/such/api", CallbackType.CALLBACK_JSON)
        assertEquals(404, plain.responseCode)
        assertNull(plain.json)
        val withBody = send("$base/no/such/api", CallbackType.CALLBACK_JSON_WITH_BODY)
        assertEquals(404, withBody.responseCode)
        assertTrue(withBody.json.toString(), withBody.json.toString().contains("E404"))
    }

    @Test
    fun bodyThatIsNoJsonLeavesTheExceptionAndNoJson() {
        // An image answered with status 200 cannot be parsed as JSON, so json is null and the
        // parse exception is kept.
        val result = send("$base/img/u00037/1.png", CallbackType.CALLBACK_JSON)
        assertEquals(200, result.responseCode)
        assertNull(result.json)
        assertTrue(result.exception is JSONException)
    }

    @Test
    fun noServerGivesUnknownCodeAfterTheRetries() {
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so the connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        // One retry at 500 ms still goes through the retry path but keeps the test short.
        val result = send("http://127.0.0.1:$closedPort/x", CallbackType.CALLBACK_JSON,
            OkHttpCommonManager.RetryParam().apply { maxRetries = 1; retryIntervalMillis = 500 })
        assertEquals(OkHttpCommonManager.unknownCode, result.responseCode)
        assertTrue(result.exception is IOException)
        assertTrue(result.exception!!.message!!.startsWith("connection fail"))
    }
}
