/*
 * Pairs each authentication method constant with its lowercase string value.
 */
package jp.co.weltalin.yconnect.sso

enum class AmrValues(val value: String) {
    SWK("swk")
}
