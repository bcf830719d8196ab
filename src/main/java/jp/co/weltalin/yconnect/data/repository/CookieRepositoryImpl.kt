/*
 * Reports a valid cookie whenever AccountStorage holds one that is neither null nor empty.
 */
package jp.co.weltalin.yconnect.data.repository

import android.content.Context
import jp.co.weltalin.yconnect.domain.repository.CookieRepository
import storage.AccountStorage

internal class CookieRepositoryImpl(private val context: Context) : CookieRepository {
    override suspend fun hasValidCookie(): Boolean = !AccountStorage.getCookie(context).isNullOrEmpty()
}
