package app.network2

import app.area.AreaAvailabilityChecker
import app.area.AreaStateHolder
import app.http.HttpResponse
import app.http.SettingReader
import app.sdk.SdkManager

/**
 * HTTPレスポンスからアプリの地域エリア状態をチェック
 */
class AreaCheckInterceptor
(private val areaChecker: AreaAvailabilityChecker,
 private val currentAreaEvent: AreaStateHolder
): SettingReader {

    constructor() : this(AreaAvailabilityChecker(), SdkManager.getAreaStateHolder())

    // Runs after the request completes; the response is returned unchanged and only the area state
    // is updated from it.
    override fun intercept(chain: SettingReader.Chain): HttpResponse {
        val response = chain.proceed(chain.request())
        val areaType = this.areaChecker.parseAreaResponse(response)
        this.currentAreaEvent.setArea(areaType)
        return response
    }

}
