/*
 * Mutable section holder: title, area, count text defaulting to "0", and AttributeEntry children.
 */
package app.listing2

class ListingSection {
    var title : String = ""
    var area : String = ""
    var count : String = "0"
    var description : String = ""
    var subItems: MutableList<AttributeEntry> = ArrayList()
}
