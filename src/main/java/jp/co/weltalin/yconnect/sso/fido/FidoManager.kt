/*
 * Runs passkey registration and sign-in through the Google Play services FIDO2 API, turning
 * WebAuthn-shaped JSON request options into FIDO2 option objects and returning the resulting
 * credential as a JSON string. create and get suspend the caller, build the options, and launch
 * FidoClientActivity with those options and a ResultCallbackReceiver. The activity's outcome comes
 * back through that receiver on the main thread, is decoded by handleResult, and resumes the
 * coroutine through FidoManagerCallback with either the JSON or a FidoException. Coroutine
 * cancellation sets a CancellationSignal, which is checked once, just before the activity would be
 * launched.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Base64
import androidx.core.os.BundleCompat
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.common.Transport
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference
import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity
import fidosupport.FidoCallback
import fidosupport.mapObjects
import fidosupport.mapStrings
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import logging.AppLogger
import org.json.JSONObject

class FidoManager {

    companion object {

        private const val TAG: String = "FidoManager"

        /**
         * Reads the signal and logs its state; it returns true only when a cancel handler has
         * already fired for this call.
         */
        private fun isCancelled(cancellationSignal: CancellationSignal): Boolean {
            return cancellationSignal.isCanceled.also {
                AppLogger.debug(TAG, "isCanceled=$it")
            }
        }

        /**
         * Builds one exclude-list descriptor; type, id and transports are all required keys, so a
         * missing one makes org.json throw. The id is decoded the same URL-safe, unpadded way as
         * base64Decode.
         */
        private fun parseExcludeCredential(jsonObj: JSONObject): PublicKeyCredentialDescriptor {
            val type = jsonObj.getString("type")

            val id = Base64.decode(
                jsonObj.getString("id"),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )

            val transports = jsonObj.getJSONArray("transports").mapStrings {
                parseTransport(it)
            }

            return PublicKeyCredentialDescriptor(
                type,
                id,
                transports
            )
        }

        private fun parseTransport(transport: String): Transport {
            return Transport.fromString(transport)
        }

        /**
         * alg must be an integer algorithm identifier, as in a WebAuthn pubKeyCredParams entry.
         */
        private fun parseCredentialParameter(json: JSONObject): PublicKeyCredentialParameters {
            return PublicKeyCredentialParameters(
                json.getString("type"),
                json.getInt("alg")
            )
        }
    }

    /**
     * Allow-list counterpart of parseExcludeCredential, used for sign-in; transports go through
     * Transport.parseTransports on the raw JSON array instead of being mapped one string at a
     * time.
     */
    private fun parseAllowCredential(json: JSONObject): PublicKeyCredentialDescriptor =
        PublicKeyCredentialDescriptor(
            json.getString("type"),
            json.getString("id").base64Decode(),
            Transport.parseTransports(json.getJSONArray("transports"))
        )

    // Decodes URL-safe Base64 without padding or line wrapping.
    private fun String.base64Decode(): ByteArray {
        return Base64.decode(this, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun startCreation(
        activityContext: Context,
        requestOptions: JSONObject,
        cancellationSignal: CancellationSignal,
        fidoCallback: FidoCallback
    ) {
        // Checked before any parsing, so a call that is already cancelled builds nothing and
        // launches no activity; the coroutine then ends by cancellation, not through the callback.
        if (isCancelled(cancellationSignal)) return
        // The receiver is parcelled into the intent and FidoClientActivity reports back through
        // it; the callback, and so the coroutine, is reached only through this receiver.
        val resultReceiver = newResultReceiver(fidoCallback)

        // Parsing runs on the calling thread, so a malformed request throws here, out of create,
        // before any activity starts.
        val creationOptions = buildCreationOptions(requestOptions)

        val intent = Intent(activityContext, FidoClientActivity::class.java)
        intent.putExtra(FidoClientActivity.FIDO_CREATION_OPTIONS_EXTRA, creationOptions)
        intent.putExtra(FidoClientActivity.FIDO_RESULT_RECEIVER_EXTRA, resultReceiver)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        // activityContext starts the activity directly and the intent adds no new-task flag, so
        // the context passed to create or get is the one the activity is launched from.
        activityContext.startActivity(intent)
    }

    private fun newCallback(continuation: CancellableContinuation<String>): FidoManagerCallback {
        return FidoManagerCallback(continuation)
    }

    /**
     * Maps the creation JSON onto the FIDO2 builder. Every key read here is required: rp.id,
     * rp.name, user.id, user.name, user.displayName, pubKeyCredParams, excludeCredentials,
     * authenticatorSelection.authenticatorAttachment, attestation, challenge and timeout; org.json
     * throws if any of them is missing.
     */
    private fun buildCreationOptions(requestOptions: JSONObject): PublicKeyCredentialCreationOptions {
        val rp = requestOptions.getJSONObject("rp").let { jsonObject ->
            PublicKeyCredentialRpEntity(
                jsonObject.getString("id"),
                jsonObject.getString("name"),
                null
            )
        }

        val user = requestOptions.getJSONObject("user").let { jsonObject ->
            PublicKeyCredentialUserEntity(
                jsonObject.getString("id").base64Decode(),
                jsonObject.getString("name"),
                "",
                jsonObject.getString("displayName")
            )
        }

        val credentialParameters =
            requestOptions.getJSONArray("pubKeyCredParams").mapObjects { jsonObject ->
                parseCredentialParameter(jsonObject)
            }
        val excludeCredentials =
            requestOptions.getJSONArray("excludeCredentials").mapObjects { jsonObject ->
                parseExcludeCredential(jsonObject)
            }

        // Only the attachment is taken from authenticatorSelection, and any other criteria in that
        // object are ignored. Attachment.fromString expects WebAuthn names such as "platform" or
        // "cross-platform".
        val authenticatorSelection =
            Attachment.fromString(requestOptions.getJSONObject("authenticatorSelection").getString("authenticatorAttachment")).run {
                AuthenticatorSelectionCriteria.Builder()
                    .setAttachment(this)
                    .build()
            }
        val attestationConveyancePreference =
            AttestationConveyancePreference.fromString(requestOptions.getString("attestation"))

        // timeout arrives in milliseconds and is divided by 1000 for setTimeoutSeconds, so 60000
        // becomes 60.0. The challenge, like user.id, is base64url-decoded to raw bytes.
        return PublicKeyCredentialCreationOptions.Builder()
            .setRp(rp)
            .setUser(user)
            .setChallenge(requestOptions.getString("challenge").base64Decode())
            .setParameters(credentialParameters)
            .setTimeoutSeconds(requestOptions.getDouble("timeout") / 1000.toDouble())
            .setExcludeList(excludeCredentials)
            .setAuthenticatorSelection(authenticatorSelection)
            .setAttestationConveyancePreference(attestationConveyancePreference)
            .build()
    }

    /**
     * Sign-in counterpart of buildCreationOptions. It reads challenge, timeout (converted from
     * milliseconds to seconds the same way), rpId and allowCredentials, and all of them are
     * required.
     */
    private fun buildRequestOptions(requestOptions: JSONObject): PublicKeyCredentialRequestOptions {
        val allowCredentials =
            requestOptions.getJSONArray("allowCredentials").mapObjects { jsonObject ->
                parseAllowCredential(jsonObject)
            }

        return PublicKeyCredentialRequestOptions.Builder()
            .setChallenge(requestOptions.getString("challenge").base64Decode())
            .setTimeoutSeconds(requestOptions.getDouble("timeout") / 1000.toDouble())
            .setRpId(requestOptions.getString("rpId"))
            .setAllowList(allowCredentials)
            .build()
    }

    /**
     * Posting through a main-looper Handler makes onReceiveResult, and therefore every callback
     * and coroutine resumption, run on the main thread, whatever thread the result is sent from.
     */
    private fun newResultReceiver(fidoCallback: FidoCallback): ResultCallbackReceiver {
        return ResultCallbackReceiver(
            fidoCallback,
            this,
            Handler(Looper.getMainLooper())
        )
    }

    private fun startGetAssertion(
        activityContext: Context,
        requestOptions: JSONObject,
        cancellationSignal: CancellationSignal,
        fidoCallback: FidoCallback
    ) {
        // Same cancellation check and launch sequence as startCreation, except that the options
        // travel under FIDO_REQUEST_OPTIONS_EXTRA instead of the creation key.
        if (isCancelled(cancellationSignal)) return
        val resultReceiver = newResultReceiver(fidoCallback)

        val options = buildRequestOptions(requestOptions)
        val intent = Intent(activityContext, FidoClientActivity::class.java)
        intent.putExtra(FidoClientActivity.FIDO_REQUEST_OPTIONS_EXTRA, options)
        intent.putExtra(FidoClientActivity.FIDO_RESULT_RECEIVER_EXTRA, resultReceiver)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        activityContext.startActivity(intent)
    }

    /**
     * Turns a RESULT_OK outcome into exactly one callback call. The outcome intent is stored in
     * the bundle under FIDO_DATA, and the serialized credential it carries is decoded and
     * dispatched by response type.
     */
    private fun handleResult(resultData: Bundle, callback: FidoCallback) {
        val intent = BundleCompat.getParcelable(resultData, FidoClientActivity.FIDO_DATA, Intent::class.java)
        if (intent == null) {
            callback.onError(FidoErrorType.UnknownFidoError, "Result data is empty", null)
            return
        }

        try {
            // Any exception here is caught below and reported as UnknownFidoError with the
            // exception's class name. That includes the NullPointerException raised when the
            // credential extra is missing.
            val publicKeyCredential = intent.deserializeResponse()
            val response = publicKeyCredential.response
            // Registration (attestation) and sign-in (assertion) both succeed with the whole
            // credential serialized by toJson. An error response passes the authenticator's own
            // error code into AuthenticatorFailure.
            when {
                response is AuthenticatorAttestationResponse -> {
                    callback.onSuccess(publicKeyCredential.toJson())
                }

                response is AuthenticatorAssertionResponse -> {
                    callback.onSuccess(publicKeyCredential.toJson())
                }

                response is AuthenticatorErrorResponse -> {
                    val errorResponse = response
                    val errorCode = errorResponse.errorCode
                    val errorMessage = errorResponse.errorMessage
                    AppLogger.debug(TAG, "ErrorCode=$errorCode, errorMessage=$errorMessage")
                    callback.onError(
                        FidoErrorType.AuthenticatorFailure(errorResponse.errorCode),
                        errorResponse.errorMessage,
                        null
                    )
                }

                else -> {
                    callback.onError(FidoErrorType.UnknownFidoError, "Unknown response", null)
                }
            }
        } catch (e: Exception) {
            callback.onError(
                FidoErrorType.UnknownFidoError,
                "Unexpected exception: ${e.javaClass.simpleName}",
                e
            )
        }
    }

    private fun Intent.deserializeResponse(): PublicKeyCredential {
        // The credential bytes are read under a fixed string key; a missing extra fails the !!
        // check, and handleResult's catch handles the resulting exception.
        val byteArray = getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA")
        return PublicKeyCredential.deserializeFromBytes(byteArray!!)
    }

    /**
     * Delivers FidoClientActivity's outcome. Null data is checked first, so it takes precedence
     * over the result code, and RESULT_CANCELED is reported as UnknownFidoError rather than as a
     * separate cancel type. Any other non-OK code uses the activity's FIDO_ERROR_MESSAGE, or fixed
     * fallback text when that is absent.
     */
    class ResultCallbackReceiver(
        private val fidoCallback: FidoCallback,
        private val fidoClient: FidoManager,
        handler: Handler,
    ) : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            if (resultData == null) {
                fidoCallback.onError(FidoErrorType.UnknownFidoError, "resultData is null", null)
                return
            }
            when (resultCode) {
                Activity.RESULT_CANCELED -> fidoCallback.onError(
                    FidoErrorType.UnknownFidoError,
                    "activity result is canceled",
                    null
                )

                Activity.RESULT_OK -> fidoClient.handleResult(resultData, fidoCallback)

                else -> fidoCallback.onError(
                    FidoErrorType.UnknownFidoError,
                    resultData.getString(FidoClientActivity.FIDO_ERROR_MESSAGE) ?: "No error Message",
                    null
                )
            }
        }
    }

    /**
     * Bridges FidoCallback to the suspended coroutine. Each method resumes only while the
     * continuation is active, so a result that arrives after cancellation, or after an earlier
     * result, is logged and dropped instead of resuming twice.
     */
    class FidoManagerCallback(
        private val continuation: CancellableContinuation<String>
    ) : FidoCallback {

        override fun onError(error: FidoErrorType, message: String?, cause: Throwable?) {
            if (continuation.isActive) {
                continuation.resumeWithException(
                    FidoException(
                        error,
                        message,
                        cause
                    )
                )
            } else {
                AppLogger.debug(TAG, "FidoManagerCallback.onError: Continuation is not active")
            }
        }

        override fun onSuccess(result: String) {
            if (continuation.isActive) {
                continuation.resume(result)
            } else {
                AppLogger.debug(TAG, "FidoManagerCallback.onSuccess: Continuation is not active")
            }
        }
    }

    /**
     * Starts passkey registration and suspends until the receiver reports back, then returns the
     * credential JSON or throws FidoException.
     */
    suspend fun create(
        activityContext: Context,
        requestOptions: JSONObject
    ): String {
        return suspendCancellableCoroutine { continuation ->
            val cancellationSignal = CancellationSignal()
            // The handler is registered before the start, so if the coroutine is already cancelled
            // the handler runs at once and the check in startCreation sees the signal set.
            continuation.invokeOnCancellation(CoroutineCancelHandler(cancellationSignal))
            startCreation(
                activityContext,
                requestOptions,
                cancellationSignal,
                newCallback(continuation)
            )
        }
    }

    /**
     * Sign-in counterpart of create with the same suspension, cancellation and result path; only
     * the options builder and the extra key differ.
     */
    suspend fun get(
        activityContext: Context,
        requestOptions: JSONObject
    ): String {
        return suspendCancellableCoroutine { continuation ->
            val cancellationSignal = CancellationSignal()
            continuation.invokeOnCancellation(SuspendCancelHandler(cancellationSignal))
            startGetAssertion(
                activityContext,
                requestOptions,
                cancellationSignal,
                newCallback(continuation)
            )
        }
    }

    /**
     * Asks Play services whether a user-verifying platform authenticator exists and awaits the
     * Task. A failure of any type yields false rather than propagating.
     */
    suspend fun isUserVerifyingPlatformAuthenticatorAvailable(
        context: Context
    ): Boolean {
        return try {
            Fido.getFido2ApiClient(context.applicationContext)
                .isUserVerifyingPlatformAuthenticatorAvailable()
                .await()
        } catch (e: Throwable) {
            false
        }
    }

    // Cancels the pending FIDO operation when the coroutine is cancelled.
    private class CoroutineCancelHandler(private val signal: CancellationSignal) : (Throwable?) -> Unit {

        /**
         * cause is ignored, so every cancellation reason only sets the signal.
         */
        override fun invoke(cause: Throwable?) {
            signal.cancel()
        }
    }

    // Cancels the pending FIDO operation when the coroutine is cancelled.
    private class SuspendCancelHandler(private val signal: CancellationSignal) : (Throwable?) -> Unit {

        override fun invoke(cause: Throwable?) {
            signal.cancel()
        }
    }
}
