/*
 * Runs as an OkHttp interceptor: after each response arrives, it parses the area state and stores
 * it in the holder. The response is returned unchanged.
 */
package app.network2

import app.area.AreaAvailabilityChecker
import app.area.AreaStateHolder
import okhttp3.Interceptor
import okhttp3.Response
import sdk.SdkManager

/**
 * HTTPレスポンスからアプリの地域エリア状態をチェック
 */
class AreaCheckInterceptor
(private val areaChecker: AreaAvailabilityChecker,
 private val currentAreaEvent: AreaStateHolder
): Interceptor {

    // Used when no dependencies are supplied: it takes a new checker and the SDK's shared holder.
    constructor() : this(AreaAvailabilityChecker(), SdkManager.getAreaStateHolder())

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val areaType = this.areaChecker.parseAreaResponse(response)
        // Set on every response, so the most recent response decides the stored area.
        this.currentAreaEvent.setArea(areaType)
        return response
    }

}
