package params

/**
 * What the SDK holds for the logged-in user when a login cookie is issued for it.
 */
data class SsoParams(
    val idToken: String?,
    val snonce: String?,
    val customUriScheme: String?,
    val clientId: String?,
    val state: String,
    val isLoggedIn: Boolean,
)
