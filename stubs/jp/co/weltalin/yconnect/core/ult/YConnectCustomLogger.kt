// Stand-in for the login SDK's event logger (jp.co.weltalin.yconnect.core.ult, not served by any
// registry): the SDK's log server is not rebuilt, so events go to the system log.
package jp.co.weltalin.yconnect.core.ult

import android.content.Context
import logging.AppLogger

class YConnectCustomLogger(context: Context, private val appId: String?) {
    fun log(category: String, subCategory: String, checkPoint: String, detail: String? = null) {
        AppLogger.debug("YConnectCustomLogger", "$appId $category/$subCategory/$checkPoint ${detail.orEmpty()}")
    }

    fun logEvent(category: String, subCategory: String, checkPoint: String) = log(category, subCategory, checkPoint)

    fun logClick(page: String, link: String) = log(page, link, "click")

    fun logImpression(page: String, vararg links: String) = log(page, links.joinToString(","), "view")
}
