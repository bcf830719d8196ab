/*
 * Runs a FIDO2 sign-in or registration. It asks the FIDO2 API client for a pending intent,
 * launches it and sends the outcome to a ResultReceiver passed in the intent extras. onCreate
 * picks sign-in when request options are present, otherwise registration when creation options are
 * present, and otherwise finishes with an error. The resultSent flag ensures each exit path
 * reports to the receiver at most once. awaitingResult is saved across recreation, so a recreated
 * activity waits for the pending result instead of starting the flow again.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.app.PendingIntent
import android.os.Bundle
import android.os.ResultReceiver
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import com.google.android.gms.fido.Fido
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions

@Suppress("deprecation")
public class FidoClientActivity : AppCompatActivity() {

    /**
     * Registered in a field initializer, because registration must happen before the activity is
     * started. Every returned result, including a cancelled one, is forwarded with FIDO_IS_SUCCESS
     * true, so only its result code tells the outcomes apart.
     */
    private val activityLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            awaitingResult = false
            sendSuccessResult(result)
        }
    private var resultReceiver: ResultReceiver? = null
    /**
     * True from the launch of the pending intent until its result arrives. It is persisted in
     * onSaveInstanceState.
     */
    private var awaitingResult = false
    /**
     * Set by both send methods, so whichever runs first wins and later calls do nothing.
     */
    private var resultSent = false

    private fun startRegistration() {
        // Null when the extra is missing or holds a different type, which leads to "Invalid
        // usage".
        val options = IntentCompat.getParcelableExtra(intent, FIDO_CREATION_OPTIONS_EXTRA, PublicKeyCredentialCreationOptions::class.java)
        if (options != null) {
            Fido.getFido2ApiClient(this)
                .getRegisterPendingIntent(options)
                .addOnSuccessListener { pendingIntent -> launchIntent(pendingIntent!!) }
                .addOnFailureListener { e ->
                    if (!isFinishing && !isDestroyed) {
                        finishWithError("Failed to getRegisterPendingIntent: ${e.message}")
                    }
                }
        } else {
            finishWithError("Invalid usage")
        }
    }

    private fun startSignIn() {
        val options = IntentCompat.getParcelableExtra(intent, FIDO_REQUEST_OPTIONS_EXTRA, PublicKeyCredentialRequestOptions::class.java)
        if (options != null) {
            Fido.getFido2ApiClient(this)
                .getSignPendingIntent(options)
                .addOnSuccessListener { pendingIntent -> launchIntent(pendingIntent!!) }
                .addOnFailureListener { e ->
                    if (!isFinishing && !isDestroyed) {
                        finishWithError("Failed to getSignPendingIntent: ${e.message}")
                    }
                }
        } else {
            finishWithError("Invalid usage")
        }
    }

    private fun launchIntent(pendingIntent: PendingIntent) {
        if (!isFinishing && !isDestroyed) {
            // Set before launching, so that if the activity is recreated while the FIDO UI is
            // shown, onCreate waits instead of requesting a new pending intent.
            awaitingResult = true

            try {
                val request = IntentSenderRequest.Builder(pendingIntent).build()
                activityLauncher.launch(request)
            } catch (e: Exception) {
                finishWithError("Failed to launch intent: ${e.message}")
            }
        }
    }

    private fun sendErrorResult(errorMessage: String) {
        if (resultSent) {
            return
        }
        // With a null receiver nothing is sent, but resultSent still becomes true.
        resultReceiver?.run {
            Bundle().apply {
                putBoolean(FIDO_IS_SUCCESS, false)
                putString(FIDO_ERROR_MESSAGE, errorMessage)
            }.also {
                // Errors are reported with Int.MAX_VALUE as the result code
                send(Int.MAX_VALUE, it)
            }
        }
        resultSent = true
    }

    private fun finishWithError(errorMessage: String) {
        sendErrorResult(errorMessage)
        finish()
    }

    private fun sendSuccessResult(result: ActivityResult) {
        if (resultSent) {
            return
        }
        resultReceiver?.run {
            // The FIDO activity's result code is passed through unchanged, and its data intent
            // goes under FIDO_DATA.
            val resultCode = result.resultCode
            Bundle().apply {
                putBoolean(FIDO_IS_SUCCESS, true)
                putParcelable(FIDO_DATA, result.data)
            }.also {
                send(resultCode, it)
            }
        }
        resultSent = true
        finish()
    }

    /**
     * Any finish before a result has been sent, such as an early close, reports "User left from
     * activity" first.
     */
    override fun finish() {
        if (!resultSent) {
            sendErrorResult("User left from activity")
        }
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        resultReceiver = IntentCompat.getParcelableExtra(intent, FIDO_RESULT_RECEIVER_EXTRA, ResultReceiver::class.java)
        // Without a receiver there is no one to report to. finish() then only marks the result as
        // sent.
        if (resultReceiver == null) {
            finish()
            return
        }
        // After recreation with a launch pending, the result arrives through activityLauncher, so
        // the flow is not started again.
        awaitingResult = savedInstanceState?.getBoolean(AWAITING_INTENT_RESULT, false) ?: false
        if (awaitingResult) {
            return
        }
        // Request options take precedence when both extras are present.
        if (intent.hasExtra(FIDO_REQUEST_OPTIONS_EXTRA)) {
            startSignIn()
        } else if (intent.hasExtra(FIDO_CREATION_OPTIONS_EXTRA)) {
            startRegistration()
        } else {
            finishWithError("Invalid usage")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(AWAITING_INTENT_RESULT, awaitingResult)
        super.onSaveInstanceState(outState)
    }

    public companion object {
        private const val AWAITING_INTENT_RESULT = "awaiting_result"

        /**
         * Keys of the result bundle that is sent to the receiver.
         */
        public const val FIDO_DATA: String = "data"

        public const val FIDO_IS_SUCCESS: String = "is_success"

        public const val FIDO_ERROR_MESSAGE: String = "error_message"

        /**
         * Intent extra keys that callers use to start this activity.
         */
        public const val FIDO_REQUEST_OPTIONS_EXTRA: String = "request"

        public const val FIDO_CREATION_OPTIONS_EXTRA: String = "creation"

        public const val FIDO_RESULT_RECEIVER_EXTRA: String = "result_receiver"
    }
}
