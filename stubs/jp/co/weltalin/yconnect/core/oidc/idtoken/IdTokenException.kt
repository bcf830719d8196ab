// Stand-in for the login SDK's ID-token error (jp.co.weltalin.yconnect.core.oidc.idtoken, not
// served by any registry): an ID token that cannot be read.
package jp.co.weltalin.yconnect.core.oidc.idtoken

class IdTokenException(message: String?) : Exception(message)
