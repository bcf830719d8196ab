/*
 * Holds one process-wide OkHttpCommonManager, tagged with this object's simple name, and forwards
 * requests and cache setup to it.
 */
package jp.co.weltalin.android.realestate.managers

import okhttp3.Cache

object ApiClientHolder {
    private val TAG = ApiClientHolder::class.java.simpleName
    /**
     * ApiManagerBase passes this client to every request subclass.
     */
    val client = OkHttpCommonManager(TAG)
    fun sendRequest(reqParam: OkHttpCommonManager.RequestParam) {
        client.get(reqParam)
    }
    fun loadCache(cacheDirStr: String?): Cache? {
        return client.initCache(cacheDirStr)
    }
    fun getTag(): String {
        return TAG
    }
    fun clearCache() {
        client.cancelAll()
    }
}
