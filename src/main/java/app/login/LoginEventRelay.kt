/*
 * Forwards login, logout and account-switch outcomes to an optional listener, and publishes
 * several of them as a map on a LiveData, with the outcome name under "event" and any details
 * under other keys. Methods that do both set the LiveData before calling the listener. Each method
 * calls one fixed listener callback, whose name does not always match its own, and every call is
 * skipped while no listener is set.
 */
package app.login

import androidx.lifecycle.MutableLiveData
import jp.co.weltalin.yconnect.sso.IssueCookieError
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import jp.co.weltalin.yconnect.sso.SwitchAccountError
import jp.co.weltalin.yconnect.core.ult.LinkData

class LoginEventRelay(
    private var listener: LoginEventListener? = null,
    private val liveData: MutableLiveData<Map<String, Any>> = MutableLiveData()
) {
    /**
     * Only the listener hears about cookie errors; nothing is published to the LiveData.
     */
    fun onCookieError(error: IssueCookieError) {
        listener?.onIssueCookieError(error)
    }

    fun onLoginFailure(loginTypeDetail: SSOLoginTypeDetail) {
        // Assigning value must happen on the main thread, and an inactive observer only receives
        // the latest map, so an earlier event can be missed.
        liveData.value = mapOf(
            "event" to "onLoginFailure",
            "login_type_detail" to loginTypeDetail
        )
        listener?.onSsoLoginType(loginTypeDetail)
    }

    fun onLogoutFailure() {
        liveData.value = mapOf("event" to "onLogoutFailure")
        listener?.onAuthEnd()
    }

    fun onSwitchFailure(error: SwitchAccountError) {
        liveData.value = mapOf(
            "event" to "onSwitchFailure",
            "error" to error
        )
        listener?.onSwitchAccountError(error)
    }

    /**
     * Only published to the LiveData; no listener callback is made for this outcome.
     */
    fun onDeleteIdSuccess() {
        liveData.value = mapOf("event" to "onDeleteIDSuccess")
    }

    fun onLoginSuccess(loginTypeDetail: SSOLoginTypeDetail) {
        liveData.value = mapOf(
            "event" to "onLoginSuccess",
            "login_type_detail" to loginTypeDetail
        )
        listener?.onLoginSuccess(loginTypeDetail)
    }

    fun onLoginSuccessForWebView(
        loginTypeDetail: SSOLoginTypeDetail,
        serviceUrl: String
    ) {
        liveData.value = mapOf(
            "event" to "onLoginSuccessForWebView",
            "login_type_detail" to loginTypeDetail,
            "service_url" to serviceUrl
        )
        listener?.onSsoLoginWithId(loginTypeDetail, serviceUrl)
    }

    fun onLogoutSuccess() {
        liveData.value = mapOf("event" to "onLogoutSuccess")
        listener?.onAuthStart()
    }

    fun onSwitchSuccess() {
        liveData.value = mapOf("event" to "onSwitchSuccess")
        listener?.onLogout()
    }

    /**
     * Returns whatever shouldOverrideRequest returns, or null when no listener is set.
     */
    fun isYidSelected(selectedYid: String, src: Boolean) =
        listener?.shouldOverrideRequest(selectedYid, src)

    fun sendLinkClick(sec: String, slk: String, pos: String) {
        listener?.onAccountInfo(sec, slk, pos)
    }

    fun sendUltEvent(eventName: String, ultParameter: Map<String, String>) {
        listener?.onAuthParams(eventName, ultParameter)
    }

    fun sendUltLinkData(ultParameter: Map<String, String>, linkDataList: List<LinkData>) {
        listener?.onAccountsLoaded(ultParameter, linkDataList)
    }

    fun onReset() {
        listener?.onLoginFinished()
    }

    /**
     * Hands out the mutable instance itself, so callers can also set values on it.
     */
    fun getLiveData() = liveData

    fun setLoading(isLoading: Boolean) {
        listener?.onLoadingChanged(isLoading)
    }

    fun onAuthFinished() {
        listener?.onWebViewReady()
    }

    fun onComplete() {
        listener?.onDialogCancel()
    }

    fun onCancel() {
        listener?.onSessionEnd()
    }

    fun onRetry() {
        listener?.onLoginCancelled()
    }

    /**
     * Passing null detaches the listener; later calls then only update the LiveData or do nothing.
     */
    fun setListener(listener: LoginEventListener?) {
        this.listener = listener
    }
}
