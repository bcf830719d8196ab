/*
 * Mutable image metadata. Every field, including width and height, is a nullable string and starts
 * as null.
 */
package jp.co.weltalin.android.realestate.managers.entity

class ImageInfo {
    var url: String? = null
    var width: String? = null
    var height: String? = null
    var caption: String? = null
    var contentClass1: String? = null
    var caption2: String? = null
    var contentClass2: String? = null
}
