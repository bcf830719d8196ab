/*
 * Holds a titled entry with a mutable child list and an optional key.
 */
package app.listing2

class FormNode {
    var title: String = ""
    var subtitle: String = ""
    var code = ""
    var children = mutableListOf<Settings2>()
    var key: String? = null
}
