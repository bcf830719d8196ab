package app.listing2

class PropertyGroup : PropertyListing() {
    /**
     * Child listings keyed by string; the map starts empty and can be replaced.
     */
    var childProperties: MutableMap<String, PropertyListing> = HashMap()
    var dirty: Boolean = false
    var hasMapInfo: Boolean = true
    /** The error the inquiry API reported for this listing, kept with its inquiry history. */
    var errorMessage: String? = null

    // 画像 (RentAdsApiService の結果): 一覧 imageUrls、外観 externalImageUrl、間取り roomLayoutImageUrl
    val imageUrlList: MutableList<String> get() = imageUrls
    val alternateImages: MutableList<String> get() = imageUrls
    val roomItems: MutableList<String> get() = imageUrls
    val photoList: MutableList<String> get() = imageUrls
    val mainImageUrl: String get() = externalImageUrl
    val photoUrlValue: String get() = externalImageUrl
    val primaryImageUrl: String get() = externalImageUrl
    val primaryImage: String get() = externalImageUrl
    val thumbnailUrl: String get() = externalImageUrl
    val subImageUrl: String get() = roomLayoutImageUrl
    val imageUrlValue: String get() = roomLayoutImageUrl
    val secondaryImageUrl: String get() = roomLayoutImageUrl
}
