// Stand-in for the login SDK's page-log parameters (jp.co.weltalin.yconnect.core.ult, not served by
// any registry): the parameters of one page view of the SDK's screens.
package jp.co.weltalin.yconnect.core.ult

object YConnectUlt {
    fun createUltParameter(
        pageType: String,
        loginState: String,
        status: String? = null,
        contType: String? = null
    ): Map<String, String> {
        val parameter = mutableMapOf("pagetype" to pageType, "login" to loginState)
        status?.let { parameter["status"] = it }
        contType?.let { parameter["conttype"] = it }
        return parameter
    }
}
