/*
 * Performs the network side of a FIDO sign-in: four JSON POST exchanges for assertion and
 * attestation options and results, and an authorization flow that first obtains a session value
 * and then follows redirects to an AuthorizationResult. Each method creates its own HttpClient,
 * sends the caller's cookie string as a Cookie header, runs the call on Dispatchers.IO and reads
 * the reply from the client afterwards. Only the Json codec is shared between calls. Every failure
 * surfaces as FidoRepositoryException with a FidoRepositoryError, and the original Throwable is
 * dropped. The string fetchSession returns fits the session parameter of
 * continueAuthorizationFromSession.
 */
package jp.co.weltalin.yconnect.sso.fido

import android.net.Uri
import authorization.AuthorizationParameters
import authorization.ImageProcessor
import jp.co.weltalin.yconnect.core.http.HttpClient
import jp.co.weltalin.yconnect.core.http.HttpHeaders
import jp.co.weltalin.yconnect.core.http.HttpParameters
import jp.co.weltalin.yconnect.sso.AmrValues
import jp.co.weltalin.yconnect.sso.PassportFlowType
import jp.co.weltalin.yconnect.sso.ResponseMode
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import jp.co.weltalin.yconnect.sso.api.authorization.AuthorizationResult
import jp.co.weltalin.yconnect.sso.fido.request.AssertionOptionsRequest
import jp.co.weltalin.yconnect.sso.fido.request.AssertionResultRequest
import jp.co.weltalin.yconnect.sso.fido.request.AttestationOptionsRequest
import jp.co.weltalin.yconnect.sso.fido.request.AttestationResultRequest
import jp.co.weltalin.yconnect.sso.fido.response.AssertionOptionsResponse
import jp.co.weltalin.yconnect.sso.fido.response.AssertionResultResponse
import jp.co.weltalin.yconnect.sso.fido.response.AttestationOptionsResponse
import jp.co.weltalin.yconnect.sso.fido.response.AttestationResultResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object FidoRepository {

    /**
     * Posts body to url and returns the raw response text. The body is read from httpClient after
     * withContext returns, so the client object carries the result out of the IO block. Any
     * Throwable thrown by the post is replaced by REQUEST_ERROR.
     */
    private suspend fun requestPassport(
        url: String, body: String, cookies: String,
    ): String {
        val httpClient = HttpClient()
        val additionalHeaders = HttpHeaders()
        additionalHeaders.put("Cookie", cookies)
        try {
            withContext(Dispatchers.IO) {
                httpClient.postPassport(url, body, additionalHeaders)
            }
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.REQUEST_ERROR)
        }
        return httpClient.responseBody
    }

    /**
     * Calls the authorization endpoint with prompt none, the FIDO login type, the SWK amr value
     * and JSON response mode. The session comes from the query of the reply's Location header
     * rather than from a body. For example, a Location ending in ?session=abc&x=1 yields "abc".
     */
    internal suspend fun fetchSession(
        idTokenHint: String, passportFlowType: PassportFlowType, serviceUrl: String, cookies: String,
    ): String {
        val httpClient = HttpClient()
        val additionalParams = AuthorizationParameters.create(
            prompt = "none",
            ssoLoginTypeDetail = SSOLoginTypeDetail.FIDO,
            serviceUrl = serviceUrl,
            idTokenHint = idTokenHint,
            amrValue = AmrValues.SWK,
            responseMode = ResponseMode.JSON,
            passportFlowType = passportFlowType
        )
        val additionalHeaders = HttpHeaders()
        additionalHeaders.put("Cookie", cookies)
        try {
            withContext(Dispatchers.IO) {
                httpClient.requestSessionAuthorization(
                    "https://auth.example/yconnect/v2/authorization", additionalParams, additionalHeaders
                )
            }
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.REQUEST_ERROR)
        }
        // A missing Location header and a Location without a session parameter are reported as
        // different errors.
        val sessionUrl =
            httpClient.responseHeaders["Location"]
                ?: throw FidoRepositoryException(FidoRepositoryError.NOT_FOUND_LOCATION_HEADER_ERROR)
        val sessionQueryParameters = Uri.parse(sessionUrl)
        return sessionQueryParameters.getQueryParameter("session")
            ?: throw FidoRepositoryException(FidoRepositoryError.NOT_FOUND_SESSION_ERROR)
    }

    /**
     * Follows two redirects by hand with one client and the same Cookie header. The first request
     * sends the session and must be redirected to a grant path. The second request fetches that
     * path, and its Location is the callback URI. responseHeaders is read after each request, so
     * the second read sees the grant reply.
     */
    internal suspend fun continueAuthorizationFromSession(
        session: String, state: String, scheme: String, cookies: String
    ): AuthorizationResult {
        val httpClient = HttpClient()
        val additionalParams = HttpParameters()
        additionalParams.put("session", session)
        val additionalHeaders = HttpHeaders()
        additionalHeaders.put("Cookie", cookies)
        try {
            withContext(Dispatchers.IO) {
                httpClient.requestAuthorization(
                    "https://auth.example/yconnect/v2/authorization", additionalParams, additionalHeaders
                )
            }
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.REQUEST_ERROR)
        }
        val grantUrl = httpClient.responseHeaders["Location"]
            ?: throw FidoRepositoryException(FidoRepositoryError.NOT_FOUND_LOCATION_HEADER_ERROR)
        // This is a substring test, so any Location containing the grant path passes. Anything
        // else stops the flow with NOT_GRANT_URL before a second request is made.
        if (!grantUrl.contains("/yconnect/v2/grant")) {
            throw FidoRepositoryException(FidoRepositoryError.NOT_GRANT_URL)
        }
        try {
            withContext(Dispatchers.IO) {
                // The Location header holds a path on the authorization host
                httpClient.requestAuthorization(
                    "https://auth.example" + grantUrl,
                    null,
                    additionalHeaders
                )
            }
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.REQUEST_ERROR)
        }
        val callbackUrl =
            httpClient.responseHeaders["Location"]
                ?: throw FidoRepositoryException(FidoRepositoryError.NOT_FOUND_LOCATION_HEADER_ERROR)
        // scheme and state are passed through unchanged. Any Throwable raised while turning the
        // callback URI into a result becomes PARSE_CALLBACK_URI_ERROR.
        try {
            return ImageProcessor.toAuthorizationResult(Uri.parse(callbackUrl), scheme, state)
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.PARSE_CALLBACK_URI_ERROR)
        }
    }

    // Three boolean options of the JSON codec are switched on
    private val json = Json {
        d(true)
        c(true)
        b(true)
    }

    /**
     * The four exchange methods share one shape: encode the request with the shared codec, post it
     * through requestPassport, then decode the reply into the matching response type. Only the
     * decode is wrapped. A REQUEST_ERROR from requestPassport escapes unchanged, and a decode
     * failure becomes PARSE_RESPONSE_ERROR.
     */
    internal suspend fun fetchAssertionOptions(
        request: AssertionOptionsRequest,
        cookies: String,
    ): AssertionOptionsResponse {
        val body = json.encodeToString(AssertionOptionsRequest.serializer(), request)
        val requestUrl = "https://login.example/passport/v1/assertion/options"
        val responseJson = requestPassport(requestUrl, body, cookies)
        try {
            return json.decodeFromString(AssertionOptionsResponse.serializer(), responseJson)
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.PARSE_RESPONSE_ERROR)
        }
    }

    /**
     * This follows the same sequence as fetchAssertionOptions, but uses the attestation options
     * endpoint and the attestation request and response types.
     */
    internal suspend fun fetchAttestationOptions(
        request: AttestationOptionsRequest,
        cookies: String,
    ): AttestationOptionsResponse {
        val body = json.encodeToString(AttestationOptionsRequest.serializer(), request)
        val requestUrl = "https://login.example/passport/v1/attestation/options"
        val responseJson = requestPassport(requestUrl, body, cookies)
        try {
            return json.decodeFromString(AttestationOptionsResponse.serializer(), responseJson)
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.PARSE_RESPONSE_ERROR)
        }
    }

    /**
     * The signed assertion is posted to the result endpoint. A reply that does not decode into
     * AssertionResultResponse yields PARSE_RESPONSE_ERROR.
     */
    internal suspend fun requestAssertionResult(
        request: AssertionResultRequest,
        cookies: String,
    ): AssertionResultResponse {
        val body = json.encodeToString(AssertionResultRequest.serializer(), request)
        val requestUrl = "https://login.example/passport/v1/assertion/result"
        val responseJson = requestPassport(requestUrl, body, cookies)
        try {
            return json.decodeFromString(AssertionResultResponse.serializer(), responseJson)
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.PARSE_RESPONSE_ERROR)
        }
    }

    /**
     * The attestation result is posted the same way. Its reply is decoded into
     * AttestationResultResponse, and a decode failure yields PARSE_RESPONSE_ERROR.
     */
    internal suspend fun requestAttestationResult(
        request: AttestationResultRequest,
        cookies: String,
    ): AttestationResultResponse {
        val body = json.encodeToString(AttestationResultRequest.serializer(), request)
        val requestUrl = "https://login.example/passport/v1/attestation/result"
        val responseJson = requestPassport(requestUrl, body, cookies)
        try {
            return json.decodeFromString(AttestationResultResponse.serializer(), responseJson)
        } catch (e: Throwable) {
            throw FidoRepositoryException(FidoRepositoryError.PARSE_RESPONSE_ERROR)
        }
    }
}
