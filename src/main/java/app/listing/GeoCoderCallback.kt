/*
 * One method per outcome; a failure passes no result or reason.
 */
package app.listing

import app.estate.ui.PropertyItem

/**
 * 地図上の検索・住所検索の結果を受け取る
 */
interface GeoCoderCallback {
    fun onSuccess(items: List<PropertyItem>, total: Int)

    fun onFailure()
}
