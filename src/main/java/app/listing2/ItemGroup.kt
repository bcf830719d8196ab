package app.listing2

/**
 * A labelled group of items
 */
class ItemGroup {
    var label: String = ""
    var hint: String = ""
    /**
     * The list reference is fixed, so callers change its contents in place.
     */
    val items: MutableList<String> = mutableListOf()
}
