/*
 * Reads the login access token, which may be null, and whether it has expired.
 */
package acookie

import android.content.Context

interface LoginTokenAccess {
    fun getAccessToken(context: Context): String?
    fun isAccessTokenExpired(context: Context): Boolean
}
