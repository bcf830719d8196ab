// Stand-in for the login SDK's ID-token reader (token.IdTokenParser, not served by any registry):
// reads the claims of the payload part of a JWT ID token.
package token

import android.util.Base64
import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException
import org.json.JSONException
import org.json.JSONObject

class IdTokenParser @Throws(IdTokenException::class) constructor(idToken: String) {
    private val claims: JSONObject = try {
        val parts = idToken.split(".")
        if (parts.size != 3) throw IdTokenException("invalid id token")
        JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
    } catch (e: IllegalArgumentException) {
        throw IdTokenException(e.message)
    } catch (e: JSONException) {
        throw IdTokenException(e.message)
    }

    /** The token version ("ver"); 1 selects the servers' v1 endpoints. */
    val version: Int get() = claims.optInt("ver", 2)

    /** The user the token was issued for ("sub"). */
    val userId: String? get() = claims.optString("sub").ifEmpty { null }
}
