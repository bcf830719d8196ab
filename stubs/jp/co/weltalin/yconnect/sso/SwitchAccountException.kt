// Stand-in for the login SDK's account-switch exception (jp.co.weltalin.yconnect.sso, not served
// by any registry): carries the SwitchAccountError.
package jp.co.weltalin.yconnect.sso

class SwitchAccountException(val error: SwitchAccountError) : Exception(error.name)
