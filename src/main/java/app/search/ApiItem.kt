package app.search

/**
 * Every field starts as null, so readers must handle absent values.
 */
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
}
