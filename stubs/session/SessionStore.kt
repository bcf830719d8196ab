// Stand-in for the login SDK's session store (session.SessionStore, not served by any registry):
// sign-in is not rebuilt, so no login ever stores an ID token or snonce here.
package session

import android.content.Context
import android.content.SharedPreferences

class SessionStore private constructor() {
    /** Opens the store for the context: there is nothing stored. */
    fun initialize(context: Context) {}

    fun getIdToken(context: Context, yid: String): String? = prefs(context).getString("id_token_$yid", null)

    fun getSnonce(context: Context): String? = prefs(context).getString("snonce", null)

    /** Records the account the user switched to. */
    fun saveYid(context: Context, yid: String) {
        prefs(context).edit().putString("yid", yid).apply()
    }

    /** Forgets everything stored for the account. */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("login_session", Context.MODE_PRIVATE)

    companion object {
        private val instance = SessionStore()

        @JvmStatic
        fun getInstance(): SessionStore = instance
    }
}
