/*
 * Runs passkey sign-in and registration and reports authenticator availability, picking between
 * the AndroidX Credential Manager and a FidoManager wrapper by device API level. get uses
 * Credential Manager on API 34 and above, falling back to FidoManager only when no credential is
 * found, and uses FidoManager directly below 34. create uses Credential Manager from API 28 and
 * FidoManager below it. The other caught failures are rethrown as PasskeyException with a mapped
 * error type, a bracketed message and the original exception as cause.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.content.Context
import android.os.Build
import androidx.credentials.CredentialManager
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialRequest
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.GetPublicKeyCredentialOption
import org.json.JSONObject
import passkey.PasskeyHandler

/**
 * PasskeyHandler ライブラリ内部用実装クラス
 */
internal class PasskeyHandlerImpl(
    private val context: Context
) : PasskeyHandler {

    /**
     * One instance serves get, create and isAvailable for the lifetime of this handler.
     */
    private val fidoManager = FidoManager()

    /**
     * Tags the message by error kind, e.g. an AuthenticatorFailure with errorCode 5 and message
     * "x" gives "[FidoException/Authenticator.5] x".
     */
    private fun buildErrorMessage(fidoException: FidoException): String {
        return when (val error = fidoException.error) {
            is FidoErrorType.AuthenticatorFailure ->
                "[FidoException/Authenticator.${error.errorCode}] ${fidoException.message}"
            is FidoErrorType.UnknownFidoError ->
                "[FidoException/Unknown] ${fidoException.message}"
        }
    }

    /**
     * FIDO2 APIを使用してパスキー認証を実行する（内部用）
     * @param request WebAuthn PublicKeyCredentialRequestOptions形式のJSONデータ
     * @return WebAuthn認証レスポンス(PublicKeyCredential)をJSON形式で格納したString
     * @throws PasskeyException パスキー認証に失敗
     */
    private suspend fun getWithFido2Api(request: JSONObject): String {
        return try {
            // Shared by get on API levels below 34 and by its fallback after
            // NoCredentialException.
            fidoManager.get(context, request)
        } catch (e: FidoException) {
            throw PasskeyException(
                passkeyError = PasskeyErrorMapper.fromFidoException(e),
                message = buildErrorMessage(e),
                cause = e
            )
        }
    }

    override suspend fun get(request: JSONObject): String {
        // API Version 34以上の場合 Credential Manager APIを使用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val credentialManager = CredentialManager.create(context)

            // preferImmediatelyAvailableCredentials=true で取得を試行
            val requestOptionsImmediate = GetCredentialRequest(
                listOf(GetPublicKeyCredentialOption(request.toString())),
                preferImmediatelyAvailableCredentials = true
            )

            // With immediate-only credentials, a device holding no matching passkey ends in
            // NoCredentialException rather than a wider prompt, which is what routes the call to
            // the FIDO2 path below.
            return try {
                val result = credentialManager.getCredential(context, requestOptionsImmediate)
                // The cast relies on the request carrying only a public key option, so the
                // returned credential is expected to be a PublicKeyCredential.
                val credential = result.credential as PublicKeyCredential
                credential.authenticationResponseJson
            } catch (e: GetCredentialException) {
                // 利用可能な認証情報がない場合、FIDO2 APIにフォールバック
                if (e is NoCredentialException) {
                    getWithFido2Api(request)
                } else {
                    // Any other Credential Manager failure, such as a user cancel, is not retried;
                    // the message is formatted as "[type] message".
                    throw PasskeyException(
                        passkeyError = PasskeyErrorMapper.fromGetException(e),
                        message = "[${e.type}] ${e.message}",
                        cause = e
                    )
                }
            }
        } else {
            return getWithFido2Api(request)
        }
    }

    /**
     * Availability comes from FidoManager on every API level, even though get and create may use
     * Credential Manager instead.
     */
    override suspend fun isAvailable(): Boolean {
        return fidoManager.isUserVerifyingPlatformAuthenticatorAvailable(context)
    }

    /**
     * パスキー登録を実行する
     * @param request WebAuthn PublicKeyCredentialCreationOptions形式のJSONデータ
     * @return WebAuthn登録レスポンス(PublicKeyCredential)をJSON形式で格納したString
     * @throws PasskeyException パスキー登録に失敗
     */
    override suspend fun create(request: JSONObject): String {
        // API Version 28未満はFIDO2 APIを使用
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return try {
                // Creation on API levels below 28 goes through FidoManager, and its failures are
                // wrapped the same way as in getWithFido2Api.
                fidoManager.create(context, request)
            } catch (e: FidoException) {
                throw PasskeyException(
                    passkeyError = PasskeyErrorMapper.fromFidoException(e),
                    message = buildErrorMessage(e),
                    cause = e
                )
            }
        } else { // API Version 28以上はCredential Manager APIを使用
            val credentialManager = CredentialManager.create(context)
            // Credential Manager takes the creation options as a JSON string, so the JSONObject is
            // serialized unchanged.
            val createRequest = CreatePublicKeyCredentialRequest(request.toString())

            return try {
                val result = credentialManager.createCredential(context, createRequest)
                // The response is cast to the public key type because a public key creation
                // request was sent.
                val publicKeyCredentialResponse = result as CreatePublicKeyCredentialResponse
                publicKeyCredentialResponse.registrationResponseJson
            } catch (e: CreateCredentialException) {
                // Creation has no fallback, so any CreateCredentialException from Credential
                // Manager reaches the caller as a PasskeyException.
                throw PasskeyException(
                    passkeyError = PasskeyErrorMapper.fromCreateException(e),
                    message = "[${e.type}] ${e.message}",
                    cause = e
                )
            }
        }
    }
}
