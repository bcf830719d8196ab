/*
 * Classifies an AuthenticatorErrorResponse by exact match on its errorMessage text. Any other
 * wording, or a null message, makes both checks false.
 */
package app.fido

import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse

internal val AuthenticatorErrorResponse.isRegistrationFailure: Boolean
    get() = when (errorMessage) {
        "Something went wrong during registration",
        "User does not consent to create a new credential" -> true
        else -> false
    }

internal val AuthenticatorErrorResponse.isNoAllowedCredentialError: Boolean
    get() = when (errorMessage) {
        "None of the allowed credentials can be authenticated" -> true
        else -> false
    }
