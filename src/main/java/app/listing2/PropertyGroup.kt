package app.listing2

class PropertyGroup : PropertyListing() {
    /**
     * Child listings keyed by string; the map starts empty and can be replaced.
     */
    var childProperties: MutableMap<String, PropertyListing> = HashMap()
    var dirty: Boolean = false
}
