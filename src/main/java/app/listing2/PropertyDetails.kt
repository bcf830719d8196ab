/*
 * Mutable bag of property detail texts, each starting as an empty string, plus a detailShown flag
 * starting false; all values are plain strings, so no number or format rule is enforced here.
 */
package app.listing2

class PropertyDetails {
    var address: String = ""
    var area: String = ""
    var rent: String = ""
    var deposit: String = ""
    var station: String = ""
    var layout: String = ""
    var buildYear: String = ""
    var floor: String = ""
    var direction: String = ""
    var price: String = ""
    var managementFee: String = ""
    var totalUnits: String = ""
    var note: String = ""
    var contact: String = ""
    var website: String = ""
    var parking : String = ""
    var notice : String = ""
    var title : String = ""
    var subtitle : String = ""
    var detailShown : Boolean = false
}
