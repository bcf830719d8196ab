package jp.co.weltalin.android.realestate.managers

import collection.MapUtils

interface HttpRequester {
    fun request(param: Map<String, String>,
                hasAccessToken: Boolean = false,
                headers: Map<String, String> = MapUtils.emptyMap(),
                method: OkHttpCommonManager.SendType = OkHttpCommonManager.SendType.SEND_GET,
                retryCount: Int = 0,
                timeOutMillisecond: Long = OkHttpCommonManager.defaultTimeOutMillisecond()): OkHttpCommonManager.Result
}
