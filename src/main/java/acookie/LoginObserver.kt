package acookie

/**
 * Tells login changes seen on resume: the first resume reports a missing login, later ones a
 * login or logout when the token state changed.
 */
class LoginObserver(private val appContext: AppContextProvider, private val tokens: LoginTokenAccess) {
    private var onLogin: () -> Unit = {}
    private var onLogout: () -> Unit = {}
    private var onLoginNotRegistered: () -> Unit = {}
    private var loggedIn: Boolean? = null

    fun register(onLogin: () -> Unit, onLogout: () -> Unit, onLoginNotRegistered: () -> Unit) {
        this.onLogin = onLogin
        this.onLogout = onLogout
        this.onLoginNotRegistered = onLoginNotRegistered
    }

    fun notifyResumed() {
        val context = appContext.getContext() ?: return
        val now = !tokens.getAccessToken(context).isNullOrEmpty()
        val before = loggedIn
        loggedIn = now
        when {
            before == null -> if (!now) onLoginNotRegistered()
            before != now -> if (now) onLogin() else onLogout()
        }
    }
}
