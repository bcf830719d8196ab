/*
 * Mutable profile with String fields starting empty, plus a tags list that can be edited or
 * replaced.
 */
package app.listing2

class ProfileRecord {
    var firstName: String = ""

    var lastName: String = ""

    var email: String = ""
    var tags: MutableList<String> = mutableListOf()
    var city: String = ""
    var country: String = ""
    var zip: String = ""
}
