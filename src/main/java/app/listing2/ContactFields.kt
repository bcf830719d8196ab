/*
 * Holds contact-related label, address and URL strings as mutable fields, each starting empty.
 */
package app.listing2

class ContactFields{

    var telLabel: String = ""
    var faxLabel: String = ""
    var contactLabel: String = ""
    var address: String = ""
    var note: String = ""
    var postalCode: String = ""
    var siteUrl: String = ""
}
