// Stand-in for the login SDK's session store (session.SessionStore, not served by any registry):
// sign-in is not rebuilt, so there is no session to load.
package session

import android.content.Context

class SessionStore private constructor() {
    /** Opens the store for the context: there is nothing stored. */
    fun initialize(context: Context) {}

    companion object {
        private val instance = SessionStore()

        @JvmStatic
        fun getInstance(): SessionStore = instance
    }
}
