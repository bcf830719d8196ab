/*
 * Mutable entry holding label text, a count string defaulting to "0", attributes and Range values.
 */
package app.listing2

class AttributeEntry {
    var label: String = ""
    var description: String = ""
    var count: String = "0"
    var attributes: MutableMap<String, String> = HashMap()
    var identifier: String? = null
    var entries: MutableList<Range> = mutableListOf()
}
