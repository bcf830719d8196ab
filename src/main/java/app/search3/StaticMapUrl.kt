package app.search3

import android.content.Context
import app.util2.BuildEnvironment

/**
 * 物件位置の静的地図画像のURL。
 * Stand-in for the map renderer's static image: the map tiles themselves are not rebuilt, so with the
 * local API server set (dev/staging) the picture is one of its placeholder images for the position,
 * and without it there is no picture.
 */
object StaticMapUrl {
    val factory: StaticMapUrl get() = this

    fun buildUrl(latitude: String?, longitude: String?, context: Context?): String {
        val base = BuildEnvironment.apiBaseUrl ?: return ""
        return "$base/img/staticmap_${latitude.orEmpty()}_${longitude.orEmpty()}/1.png"
    }
}
