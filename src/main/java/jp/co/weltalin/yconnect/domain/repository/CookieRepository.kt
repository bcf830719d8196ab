package jp.co.weltalin.yconnect.domain.repository

interface CookieRepository {
    /** Whether the login host's cookie is already there, so no new one needs issuing. */
    suspend fun hasValidCookie(): Boolean
}
