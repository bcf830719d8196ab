package jp.co.weltalin.yconnect.domain.repository

import slogin.SloginRequest

interface SloginRepository {
    /** Sends the slogin request; the result is the Location the server answers with. */
    suspend fun requestSlogin(dto: SloginRequest): Result<String?>

    /** Follows that Location with the device cookie; the result is the cookies it set. */
    suspend fun fetchCookies(url: String, cookie: String?): Result<List<String>>
}
