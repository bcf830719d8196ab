/*
 * Mutable key and value pair of Strings, both starting as empty strings.
 */
package app.listing2

class KeyValueEntry {
    var key: String = ""

    var value: String = ""
}
