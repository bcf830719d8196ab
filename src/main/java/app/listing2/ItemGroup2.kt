/*
 * Plain holder where key starts null and sortOrder is text.
 */
package app.listing2

class ItemGroup2 {
    var key: String? = null
    var summary = ""
    var detail = ""
    var sortOrder = "0"
    var entries = mutableListOf<LinkInfo>()
}
