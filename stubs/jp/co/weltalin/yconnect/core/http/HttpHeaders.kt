// Stand-in for the login SDK's request headers (jp.co.weltalin.yconnect.core.http, not served by
// any registry): header names and values, with the cookie header set by add.
package jp.co.weltalin.yconnect.core.http

class HttpHeaders : LinkedHashMap<String, String>() {
    fun add(cookie: String?) {
        cookie?.let { put("Cookie", it) }
    }
}
