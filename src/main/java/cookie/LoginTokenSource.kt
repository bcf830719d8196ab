/*
 * Reads login state from the login library by reflection and falls back to defaults when a
 * reflective call fails.
 */
package cookie

import acookie.LoginTokenAccess
import acookie.Logger
import android.content.Context
import jp.co.weltalin.yconnect.AppLoginExplicit
import jp.co.weltalin.yconnect.YJLoginManager

internal class LoginTokenSource : LoginTokenAccess {
    /**
     * Calls the static getInstance through invoke(null), then isAccessTokenExpired on that
     * instance; a reflective failure reports the token as not expired.
     */
    override fun isAccessTokenExpired(context: Context): Boolean {
        return try {
            val manager =
                YJLoginManager::class.java
                    .getMethod("getInstance")
                    .invoke(null)
            val result =
                manager.javaClass
                    .getMethod("isAccessTokenExpired", Context::class.java)
                    .invoke(manager, context)
            result as Boolean
        } catch (e: ReflectiveOperationException) {
            Logger.loggingEnabled
            false
        }
    }

    /**
     * Takes the same reflective path on a different login class; a reflective failure, or a null
     * token from the library, returns null.
     */
    override fun getAccessToken(context: Context): String? {
        return try {
            val manager =
                AppLoginExplicit::class.java
                    .getMethod("getInstance")
                    .invoke(null)
            val token =
                manager.javaClass
                    .getMethod("getAccessToken", Context::class.java)
                    .invoke(manager, context)
            token as String?
        } catch (e: ReflectiveOperationException) {
            Logger.loggingEnabled
            null
        }
    }
}
