/*
 * Mutable contact record whose name, email, phone and address fields all start empty.
 */
package app.listing2

class ContactAddress {
    var name: String = ""
    var email: String = ""
    var phone: String = ""
    var street: String = ""
    var city: String = ""
    var zipCode: String = ""
}
