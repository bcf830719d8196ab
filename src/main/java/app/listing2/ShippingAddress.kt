/*
 * Plain holder of address and contact fields, each defaulting to empty, with no behaviour.
 */
package app.listing2

class ShippingAddress {
    var name = ""
    var phone = ""
    var postcode = ""
    var region = ""
    var province = ""
    var country = ""
    var city = ""
    var street = ""
    var door = ""
    var state = ""
    var zip = ""
    var line2 = ""
    var line1 = ""
    var company = ""
    var title = ""
}
