package app.fido

import com.google.android.gms.fido.fido2.api.common.b_2

/**
 * Both checks compare the exact message text, so any rewording of a message makes them return
 * false.
 */
internal val b_2.isRegistrationFailure: Boolean
    get() = when (L()) {
        "Something went wrong during registration",
        "User does not consent to create a new credential" -> true
        else -> false
    }

internal val b_2.isNoAllowedCredentialError: Boolean
    get() = when (L()) {
        "None of the allowed credentials can be authenticated" -> true
        else -> false
    }
