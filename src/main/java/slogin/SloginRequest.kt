package slogin

import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail

/**
 * What one slogin request sends: the token to trade for login cookies and who asks for them.
 */
data class SloginRequest(
    val token: String,
    val snonce: String,
    val loginType: String,
    val clientId: String,
    val sdk: String,
    val loginTypeDetail: SSOLoginTypeDetail,
    val redirectUri: String,
)
