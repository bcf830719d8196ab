/*
 * Performs login-related HTTP calls on the IO dispatcher and wraps each outcome in a Result, so
 * exceptions from the client become failures instead of propagating. fetchCookies sends a GET with
 * the optional cookie header and returns the cookies the client reports afterwards. requestSlogin
 * posts the request fields as form parameters to the endpoint and returns the response's Location
 * header.
 */
package jp.co.weltalin.yconnect.data.repository

import jp.co.weltalin.yconnect.domain.repository.SloginRepository
import jp.co.weltalin.yconnect.core.http.HttpClient
import jp.co.weltalin.yconnect.core.http.HttpHeaders
import jp.co.weltalin.yconnect.core.http.HttpParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import slogin.SloginRequest

internal class SloginRepositoryImpl(
    private val httpClient: HttpClient,
    private val endPoint: String = "https://auth.example/v2/slogin",
) : SloginRepository {

    override suspend fun fetchCookies(url: String, cookie: String?) = runCatching {
        withContext(Dispatchers.IO) {
            val header = HttpHeaders()
            header.add(cookie)
            // The GET's return value is ignored, and the result is read from getCookies() right
            // after, so these two calls must stay in this order.
            httpClient.get(url, null, header)
            return@withContext httpClient.getCookies()
        }
    }

    override suspend fun requestSlogin(params: SloginRequest) = runCatching {
        withContext(Dispatchers.IO) {
            val httpParams = HttpParameters()
            httpParams.put("token", params.token)
            httpParams.put("snonce", params.snonce)
            httpParams.put("login_type", params.loginType)
            httpParams.put("client_id", params.clientId)
            httpParams.put("sdk", "${params.sdk}a")
            httpParams.put("login_type_detail", params.loginTypeDetail.value)
            httpParams.put("redirect_uri", params.redirectUri)
            httpClient.post(endPoint, httpParams, null)
            return@withContext httpClient.responseHeaders["Location"]
        }
    }
}
