/*
 * Checks how PasskeyWebListener answers a message posted from a page. Each test gives the listener
 * a PasskeyHandler, posts a JSON object with a type and an empty request, and reads the replies it
 * posts back through replyProxy. A reply is a JSON array: its first element echoes the type, and
 * its second says success or failure.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.app.Application
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import jp.co.weltalin.yconnect.core.ult.YConnectCustomLogger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import passkey.PasskeyHandler

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PasskeyWebListenerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * list.
     */
    private val replies = mutableListOf<JSONArray>()
    private val replyProxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            // Each reply must be JSON array text; any other text throws JSONException and fails
            // the test.
            replies.add(JSONArray(message))
        }
    }

    /**
     * runBlocking returns only after the coroutines started in its scope end. Handing that scope
     * to the listener lets the assertions after post see replies posted from those coroutines.
     */
    private fun post(handler: PasskeyHandler, type: String, origin: String) = runBlocking {
        val listener = PasskeyWebListener(this, handler, YConnectCustomLogger(context, null))
        val message = JSONObject().put("type", type).put("request", JSONObject()).toString()
        listener.onPostMessage(WebView(context), WebMessageCompat(message), Uri.parse(origin), true, replyProxy)
    }

    @Test
    fun passkeyCreationWithNoProviderAnswersThePageWithAFailure() {
        post(PasskeyHandlerImpl(context), "create", "https://login.weltalin.co.jp")

        assertEquals(1, replies.size)
        assertEquals("create", replies[0].getString(0))
        assertEquals("failure", replies[0].getString(1))
    }

    @Test
    fun cancelledPasskeyIsReportedAsNotAllowed() {
        val cancelling = object : PasskeyHandler {
            override suspend fun get(request: JSONObject): String =
                throw PasskeyException(PasskeyError.USER_CANCEL, "cancelled", null)

            override suspend fun create(request: JSONObject): String = throw UnsupportedOperationException()

            override suspend fun isAvailable(): Boolean = true
        }

        post(cancelling, "get", "https://login.weltalin.co.jp")

        // A USER_CANCEL failure carries the exception's message and then the error name
        // NotAllowedError.
        assertEquals("""["get","failure","cancelled","NotAllowedError"]""", replies.single().toString())
    }

    @Test
    fun passkeySignInIsAnsweredAfterAMessageOfAnUnknownType() = runBlocking {
        val signing = object : PasskeyHandler {
            override suspend fun get(request: JSONObject): String = """{"id":"key"}"""

            override suspend fun create(request: JSONObject): String = throw UnsupportedOperationException()

            override suspend fun isAvailable(): Boolean = true
        }
        val listener = PasskeyWebListener(this, signing, YConnectCustomLogger(context, null))
        val origin = Uri.parse("https://login.weltalin.co.jp")
        // The replies.single() check below needs the first message to draw no reply at all.
        for (type in listOf("getClientCapabilities", "get")) {
            val message = JSONObject().put("type", type).put("request", JSONObject()).toString()
            listener.onPostMessage(WebView(context), WebMessageCompat(message), origin, true, replyProxy)
        }
        // Lets the coroutines the listener started run on runBlocking's thread before the
        // assertion, which sits inside the block.
        yield()

        assertEquals("""["get","success",{"id":"key"}]""", replies.single().toString())
    }

    @Test
    fun pageOutsideTheLoginDomainIsRefused() {
        val untouched = object : PasskeyHandler {
            override suspend fun get(request: JSONObject): String = throw AssertionError("handler reached")

            override suspend fun create(request: JSONObject): String = throw AssertionError("handler reached")

            override suspend fun isAvailable(): Boolean = throw AssertionError("handler reached")
        }

        // The host begins with the login domain but belongs to example.com, so a prefix match on
        // the host would not refuse it.
        post(untouched, "get", "https://weltalin.co.jp.example.com")

        // Element 3 holds the error name, as in the cancelled case.
        assertEquals("SecurityError", replies.single().getString(3))
    }
}
