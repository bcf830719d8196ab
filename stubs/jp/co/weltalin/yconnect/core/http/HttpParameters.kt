// Stand-in for the login SDK's request parameters (jp.co.weltalin.yconnect.core.http, not served by
// any registry): names and values; null values are left out of the request.
package jp.co.weltalin.yconnect.core.http

class HttpParameters : LinkedHashMap<String, String?>()
