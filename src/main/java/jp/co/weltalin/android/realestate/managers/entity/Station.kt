/*
 * Station data; codeName returns null unless code and name are both non-null, while
 * codeNameToString prints a null as "null".
 */
package jp.co.weltalin.android.realestate.managers.entity

import com.mapbox.geojson.Point

class Station() {
    var code: String? = ""
    var name: String? = ""
    var point: Point? = null

    fun codeName(): Pair<String, String>? =
        code?.let { ct ->
            name?.let { nm ->
                Pair(ct, nm)
            }
        }

    fun codeNameToString(): String = "$code-$name"
}
