/*
 * Mutable holder for a city or prefecture entry with an optional map point.
 */
package jp.co.weltalin.android.realestate.managers.entity

import com.mapbox.geojson.Point

class Cities {
    var code: String? = ""
    var name: String? = ""
    var count: String = ""
    var isPref: Boolean = false
    var point: Point? = null

    /**
     * Returns code and name as a pair only when both are non-null. Empty strings still produce a
     * pair.
     */
    fun codeName(): Pair<String, String>? {
        code?.let { cde ->
            name?.let { nme ->
                return Pair<String, String>(cde, nme)
            }
        }
        return null
    }
}
