/*
 * Holds five mutable string slots, each starting as an empty string.
 */
package app.listing2

class TextValues {
    var first: String = ""
    var second: String = ""
    var third: String = ""
    var fourth: String = ""
    var fifth: String = ""
}
