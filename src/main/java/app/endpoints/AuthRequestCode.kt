/*
 * Lists authentication request kinds, each tied to a fixed integer code.
 */
package app.endpoints

enum class AuthRequestCode (val code: Int){
    LOGIN(203),
    LOGOUT(204),
    REFRESH_TOKEN(100),
    ZERO_TAP_LOGIN(201),
    LOGIN_PROMOTION(200)
}
