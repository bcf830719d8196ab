package passkey

import org.json.JSONObject

/**
 * Runs the WebAuthn requests of a page: each takes the page's options JSON and returns the
 * credential JSON, or throws PasskeyException.
 */
interface PasskeyHandler {
    suspend fun get(request: JSONObject): String

    suspend fun create(request: JSONObject): String

    suspend fun isAvailable(): Boolean
}
