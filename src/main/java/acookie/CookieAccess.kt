/*
 * Writes a cookie value for a URL, or removes one by name, domain and path.
 */
package acookie

interface CookieAccess {
    fun setCookie(url: String, value: String)
    fun removeCookie(url: String, name: String, domain: String, path: String)
}
