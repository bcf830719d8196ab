package app.listing2

class SearchFilter {
    var layout = ""
    /**
     * Range bounds are kept as text, defaulting to empty, not numbers.
     */
    var maxRent = ""; var minRent = ""
    var maxArea = ""; var minArea = ""
    var prefecture = ""; var city = ""; var ward = ""; var district = ""
    var sortOrder = ""
    var keywords = mutableListOf<String>()
    var maxAge = ""; var minAge = ""
}
