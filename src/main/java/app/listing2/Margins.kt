/*
 * Four side margins held as nullable Strings that start empty, not null.
 */
package app.listing2

class Margins {
    var top: String? = ""
    var left: String? = ""
    var bottom: String? = ""
    var right: String? = ""
}
