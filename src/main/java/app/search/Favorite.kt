/*
 * Holds one saved favorite as mutable nullable strings; five properties have getters that
 * substitute a fallback on read, while the backing field itself stays null.
 */
package app.search

// お気に入りリスト
class Favorite {
    var title: String? = null
    /**
     * Reading an unset address yields an empty string rather than null; station, walkMinutes and
     * priceText do the same.
     */
    var address: String? = null
        get() = field ?: ""
    var city: String? = null
    var ward: String? = null
    var district: String? = null
    var station: String? = null
        get() = field ?: ""
    var walkMinutes: String? = null
        get() = field ?: ""
    /**
     * Falls back to "0" instead, so an unset minimum price still reads as a number.
     */
    var minPrice: String? = null
        get() = field ?: "0"
    var kind: String? = null
    var code: String? = null
    var priceText: String? = null
        get() = field ?: ""
    var updateDate: String? = null
    var status: String? = null
    var crossId: String? = null
    var bid: String? = null
    var displayName: String? = null
    var myId: String? = null
    var myYHash: String? = null
    var name: String? = null
    var closingStatus: String? = null
    var registeredDate: String? = null
    var toggleState: String? = null
    var structureId: String? = null
    var searchKeywords: String? = null
    var searchConditions: String? = null
}
