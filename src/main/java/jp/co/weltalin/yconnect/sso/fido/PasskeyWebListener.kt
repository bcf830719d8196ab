/*
 * Bridges passkey requests posted from a WebView page to a PasskeyHandler and posts the outcome
 * back to the page. Each message is parsed as JSON with "type" and "request". It is rejected if
 * another request is still running, if it comes from a subframe, or if its origin is not https on
 * weltalin.co.jp or a subdomain. Otherwise a coroutine runs the create, get or availability flow.
 * Replies are JSON arrays, [type, "success", result] or [type, "failure", message, errorName]. The
 * requestInProgress and aborted flags are shared across calls: cancel() sets aborted so later
 * replies and outcome logs are suppressed, and every flow clears both flags when it finishes.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import jp.co.weltalin.yconnect.core.ult.YConnectCustomLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.AppLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import passkey.PasskeyHandler

private const val TAG = "PasskeyWebListener"

internal class PasskeyWebListener(
    private val coroutineScope: CoroutineScope,
    private val passkeyHandler: PasskeyHandler,
    private val yconnectCustomLogger: YConnectCustomLogger
) : WebViewCompat.WebMessageListener {

    companion object {
        /**
         * The set is exposed through allowedOrigins; the per-message check in isAllowedOrigin
         * compares the host directly rather than reading this set.
         */
        private val ALLOWED_ORIGINS = setOf(
            "https://weltalin.co.jp",
            "https://*.weltalin.co.jp",
        )

        val allowedOrigins: Set<String>
            get() = ALLOWED_ORIGINS
    }

    // Set while a request is being handled; cancel() marks the running request as aborted.
    private var requestInProgress = false
    /**
     * Only cancel() sets this, and only while requestInProgress is true; it is cleared when a
     * request is accepted and again at the end of every flow.
     */
    private var aborted = false

    /**
     * Error names drawn from the DOMException class.
     */
    private enum class DomError(val errorName: String) {
        /**
         * errorName is the string sent as the fourth element of a failure reply.
         */
        CONSTRAINT("ConstraintError"),
        INVALID_STATE("InvalidStateError"),
        NOT_ALLOWED("NotAllowedError"),
        NOT_SUPPORTED("NotSupportedError"),
        SECURITY("SecurityError"),
        UNKNOWN("UnknownError"),
        TIMEOUT("TimeoutError"),
        NOT_READABLE("NotReadableError"),
        OPERATION("OperationError");
    }

    /**
     * Any Throwable from postMessage is logged and swallowed, so a flow that fails to reply still
     * reaches its flag reset.
     */
    private class ReplyProxyChannel(private val replyProxy: JavaScriptReplyProxy) : ReplyChannel {
        @SuppressLint("RequiresFeature")
        override fun send(message: String) {
            try {
                replyProxy.postMessage(message)
            } catch (t: Throwable) {
                AppLogger.debug(TAG, "Reply failure due to: ${t.message}")
            }
        }
    }

    /**
     * Flows and send helpers depend only on this interface, not on JavaScriptReplyProxy.
     */
    interface ReplyChannel {
        /** Send message through the reply channel. */
        fun send(message: String)
    }

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy
    ) {
        AppLogger.debug(TAG, "onPostMessage: message.data=${message.data}, source=$sourceOrigin, isMainFrame=$isMainFrame")
        // A message without string data gets no reply and leaves both flags untouched.
        val data = message.data ?: return
        onRequest(data, sourceOrigin, isMainFrame, ReplyProxyChannel(replyProxy))
    }

    private fun onRequest(request: String, sourceOrigin: Uri, isMainFrame: Boolean, reply: ReplyChannel) {
        // Malformed JSON, or a missing "type" or "request", is logged and dropped here before any
        // reply is sent or any flag is touched.
        val type: String
        val requestJson: JSONObject
        try {
            val passkeyRequest = JSONObject(request)
            type = passkeyRequest.getString("type")
            requestJson = passkeyRequest.getJSONObject("request")
        } catch (e: JSONException) {
            AppLogger.debug(TAG, "Incorrect request json: ${e.message}")
            return
        }

        // This uses sendFailure rather than the abort-aware variant, so the busy rejection is sent
        // even after cancel() has marked the running request aborted.
        if (requestInProgress) {
            sendFailure(type, "request already in progress", DomError.OPERATION, reply)
            return
        }
        if (!isMainFrame) {
            sendFailureIfNotAborted(type, "requests from subframes are not supported", DomError.SECURITY, reply)
            return
        }
        if (!isAllowedOrigin(sourceOrigin)) {
            sendFailureIfNotAborted(type, "WebAuthn not permitted for current URL", DomError.SECURITY, reply)
            return
        }
        // The flag is set before launch, so a second message arriving before the coroutine starts
        // is already rejected as busy.
        requestInProgress = true
        aborted = false
        when (type) {
            "create" -> coroutineScope.launch { handleCreateFlow(passkeyHandler, requestJson, reply) }
            "get" -> coroutineScope.launch { handleGetFlow(passkeyHandler, requestJson, reply) }
            "isUserVerifyingPlatformAuthenticatorAvailable" -> coroutineScope.launch { handleIsUserVerifyingPlatformAuthenticatorAvailableFlow(passkeyHandler, reply) }
            else -> {
                // An unknown type gets no reply; clearing the flag here lets the next message
                // through, since no flow will run to clear it.
                AppLogger.debug(TAG, "Incorrect request json")
                requestInProgress = false
            }
        }
    }

    private fun isAllowedOrigin(source: Uri): Boolean {
        // Disallow non-https navigations.
        if (source.scheme != "https") return false
        val isDomainMatch = (
            source.host == "weltalin.co.jp" ||
            (source.host?.endsWith(".weltalin.co.jp") == true)
        )
        return isDomainMatch
    }

    /**
     * Send success message call back into JavaScript with a given result string.
     */
    private fun sendSuccess(type: String, result: String, reply: ReplyChannel) {
        // A request marked aborted by cancel() gets no success reply at all.
        if (aborted) return
        AppLogger.debug(TAG, "Sending success message back to the page via ReplyChannel")
        val jsonResponse = ArrayList<Any>()
        jsonResponse.add(type)
        jsonResponse.add("success")

        // The availability result is the string "true" or "false". For other types, result is
        // parsed into a JSONObject, and a JSONException there propagates to the calling flow's
        // Throwable catch, which turns it into an UnknownError failure.
        if (type == "isUserVerifyingPlatformAuthenticatorAvailable") {
            jsonResponse.add(result)
        } else {
            jsonResponse.add(JSONObject(result))
        }
        val response = JSONArray(jsonResponse).toString()
        reply.send(response)
    }

    /**
     * Send failure message call back into JavaScript with an error name and
     * message.
     */
    private fun sendFailure(
        type: String,
        errorMessage: String,
        domError: DomError,
        reply: ReplyChannel
    ) {
        AppLogger.debug(
            TAG,
            "Sending failure message back to the page via ReplyChannel. [${domError.errorName}]"
        )
        // Example: a busy rejection for a create request produces ["create","failure","request
        // already in progress","OperationError"].
        val jsonResponse = ArrayList<Any>()
        jsonResponse.add(type)
        jsonResponse.add("failure")
        jsonResponse.add(errorMessage)
        jsonResponse.add(domError.errorName)
        val response = JSONArray(jsonResponse).toString()
        reply.send(response)
    }

    private fun sendFailureIfNotAborted(
        type: String,
        errorMessage: String,
        domError: DomError,
        reply: ReplyChannel
    ) {
        if (aborted) return
        sendFailure(type, errorMessage, domError, reply)
    }

    /**
     * The handler result is sent before the success log. An exception thrown by sendSuccess
     * therefore lands in the Throwable branch and is logged as a failure. The flags are reset
     * after the try on every path, since every Throwable is caught.
     */
    private suspend fun handleCreateFlow(
        passkeyHandler: PasskeyHandler,
        requestJson: JSONObject,
        reply: ReplyChannel
    ) {
        try {
            logStart("create")
            val registrationResponse = passkeyHandler.create(requestJson)
            sendSuccess("create", registrationResponse, reply)
            logPasskeyEvent("create", "success")
        } catch (e: PasskeyException) {
            val passkeyError = e.passkeyError
            val errorMessage = e.message ?: "no message"
            sendFailureIfNotAborted("create", errorMessage, toDomError(passkeyError), reply)
            // A user cancel still replies NotAllowedError but is logged as "cancel" instead of
            // "failure" and carries no detail.
            if (passkeyError == PasskeyError.USER_CANCEL) {
                logPasskeyEvent("create", "cancel")
            } else {
                logPasskeyEvent("create", "failure", detail = "[PasskeyException] ${e.message}")
            }
        } catch (t: Throwable) {
            sendFailureIfNotAborted("create", "Error: ${t.message}", DomError.UNKNOWN, reply)
            logPasskeyEvent("create", "failure", detail = "[${t::class.java.simpleName}] ${t.message}")
        }
        // Clearing both flags here lets the next message be accepted; a cancel() after this point
        // has no effect.
        requestInProgress = false
        aborted = false
    }

    /**
     * Same sequence as handleCreateFlow, using passkeyHandler.get and the "get" type.
     */
    private suspend fun handleGetFlow(
        passkeyHandler: PasskeyHandler,
        requestJson: JSONObject,
        reply: ReplyChannel
    ) {
        try {
            logStart("get")
            val authenticationResponse = passkeyHandler.get(requestJson)
            sendSuccess("get", authenticationResponse, reply)
            logPasskeyEvent("get", "success")
        } catch (e: PasskeyException) {
            val passkeyError = e.passkeyError
            val errorMessage = e.message ?: "no message"
            sendFailureIfNotAborted("get", errorMessage, toDomError(passkeyError), reply)
            if (passkeyError == PasskeyError.USER_CANCEL) {
                logPasskeyEvent("get", "cancel")
            } else {
                logPasskeyEvent("get", "failure", detail = "[PasskeyException] ${e.message}")
            }
        } catch (t: Throwable) {
            sendFailureIfNotAborted("get", "Error: ${t.message}", DomError.UNKNOWN, reply)
            logPasskeyEvent("get", "failure", "[${t::class.java.simpleName}] ${t.message}")
        }
        requestInProgress = false
        aborted = false
    }

    /**
     * No start or outcome events are logged for this flow; failures of any kind reply
     * UnknownError.
     */
    private suspend fun handleIsUserVerifyingPlatformAuthenticatorAvailableFlow(
        passkeyHandler: PasskeyHandler,
        reply: ReplyChannel,
    ) {
        try {
            val isAvailable = passkeyHandler.isAvailable()
            sendSuccess("isUserVerifyingPlatformAuthenticatorAvailable", isAvailable.toString(), reply)
        } catch (t: Throwable) {
            sendFailureIfNotAborted("isUserVerifyingPlatformAuthenticatorAvailable", "Error: ${t.message}", DomError.UNKNOWN, reply)
        }
        requestInProgress = false
        aborted = false
    }

    /**
     * NOT_ALLOWED and USER_CANCEL both map to NotAllowedError; any PasskeyError not listed falls
     * back to UnknownError.
     */
    private fun toDomError(error: PasskeyError): DomError {
        return when (error) {
            PasskeyError.SECURITY -> DomError.SECURITY
            PasskeyError.CONSTRAINT -> DomError.CONSTRAINT
            PasskeyError.INVALID_STATE -> DomError.INVALID_STATE
            PasskeyError.NOT_SUPPORTED -> DomError.NOT_SUPPORTED
            PasskeyError.NOT_READABLE -> DomError.NOT_READABLE
            PasskeyError.NOT_ALLOWED,
            PasskeyError.USER_CANCEL -> DomError.NOT_ALLOWED
            PasskeyError.TIMEOUT -> DomError.TIMEOUT
            else -> DomError.UNKNOWN
        }
    }

    /**
     * Cancel any pending operations.
     */
    fun cancel() {
        // Only the flag is set: the launched coroutine and the handler call keep running, and the
        // flow later skips its reply and clears the flags itself.
        if (requestInProgress) {
            aborted = true
        }
    }

    private fun logPasskeyEvent(subCategory: String, checkPoint: String, detail: String? = null) {
        // While aborted, every outcome is logged as "abort" and the detail is dropped; logStart
        // does not check the flag.
        if (aborted) {
            yconnectCustomLogger.log("passkey", subCategory, "abort")
            return
        }
        yconnectCustomLogger.log("passkey", subCategory, checkPoint, detail)
    }

    private fun logStart(subCategory: String) {
        yconnectCustomLogger.log("passkey", subCategory, "start")
    }
}
