/*
 * Parsed A-Cookie response; every field is nullable, so callers must supply fallbacks.
 */
package acookie

internal data class ACookieResponse(
    val responseCode: Int?,
    val message: String?,
    val status: Int?,
    val expire: Long?,
    val name: String?,
    val value: String?,
    val webview: List<String>?,
    val preId: String?
)
