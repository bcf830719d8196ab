/*
 * Keeps a second shared OkHttpCommonManager, apart from ApiClientHolder's, whose tag labels
 * ApiRequestManager's response listeners; here loadCache takes a non-null directory.
 */
package jp.co.weltalin.android.realestate.managers

import okhttp3.Cache

object CacheApiClientHolder {
    private val TAG = CacheApiClientHolder::class.java.simpleName
    val client = OkHttpCommonManager(TAG)
    fun sendRequest(reqParam: OkHttpCommonManager.RequestParam) {
        client.get(reqParam)
    }
    fun loadCache(cacheDirStr: String): Cache? {
        return client.initCache(cacheDirStr)
    }
    fun getTag(): String {
        return TAG
    }
    fun clearCache() {
        client.cancelAll()
    }
}
