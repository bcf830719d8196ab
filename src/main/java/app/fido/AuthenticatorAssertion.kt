/*
 * Holds the four string parts of a single authenticator assertion.
 */
package app.fido

data class AuthenticatorAssertion(
    val keyId: String,
    val signature: String,
    val authenticatorData: String,
    val clientDataJSON: String
)
