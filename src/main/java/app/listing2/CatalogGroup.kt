/*
 * Plain mutable holder of nullable text fields defaulting to empty; createEntry returns a new
 * Margins without adding it to entries.
 */
package app.listing2

class CatalogGroup {
    var code: String? = ""
    var name: String? = ""
    var kind: String? = ""
    var size: String? = ""
    var color: String? = ""
    var weight: String? = ""
    var price: String? = ""
    var unit: String? = ""
    var memo: String? = ""
    var entries = mutableListOf<Margins>()

    fun createEntry(): Margins = Margins()
}
