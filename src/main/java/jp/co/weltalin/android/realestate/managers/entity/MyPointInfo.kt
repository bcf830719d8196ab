/*
 * Mutable saved point with latitude, longitude, memo and pin image.
 */
package jp.co.weltalin.android.realestate.managers.entity

class MyPointInfo {
    var lat: String = ""
    var lon: String = ""
    var memo: String = ""
    /**
     * New points start with pin image "1".
     */
    var pinImage: String = "1"
}
