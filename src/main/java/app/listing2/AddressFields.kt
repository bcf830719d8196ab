/*
 * Holds a postal address as five separately editable text parts.
 */
package app.listing2

class AddressFields {
    var prefecture = ""
    var city = ""
    var town = ""
    var block = ""
    var building = ""
}
