/*
 * Holds one result record as mutable properties that all start as null, including the Int fields
 * rank and viewTime, so every reader must handle an unset value; it has no logic of its own.
 */
package app.search

class ApiItem {
    var name: String? = null
    var price: String? = null
    var address: String? = null
    var area: String? = null
    var layout: String? = null
    var imageUrl: String? = null
    var stationAccess: String? = null
    var floorPlan: String? = null
    var buildYear: String? = null
    var remarks: String? = null
    var rank: Int? =null
    var crossId: String? = null
    var estateId: String? = null
    var estateId2: String? = null
    var estateKind: String? = null
    var estateName: String? = null
    var closed: String? = null
    var createDate: String? = null
    var accessDate: String? = null
    var conditionString: String? = null
    var condition: String? = null
    var viewTime: Int? = null
    var areaName: String? = null
    var cityName: String? = null
}
