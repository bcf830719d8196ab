package app.login

import jp.co.weltalin.yconnect.sso.YJLoginException

/**
 * Login callback interface.
 */
interface LoginCallback {

    /**
     * On success login.
     */
    fun onSuccess()

    /**
     * On authorized.
     */
    fun onAuthorized()

    /**
     * On cancel.
     */
    fun onCancel()

    /**
     * On error login.
     *
     * @param error error
     */
    fun onLoginError(error: YJLoginException)

    /**
     * On redirect.
     *
     * @param url target url
     */
    fun onRedirect(url: String?)

    /**
     * On finish.
     */
    fun onFinish()

}
