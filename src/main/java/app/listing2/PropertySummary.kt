package app.listing2

class PropertySummary {
    /**
     * name is the only nullable field; other text starts empty, and the price, area, rent and
     * deposit labels start as "0".
     */
    var name: String? = null
    var city: String = ""
    var ward: String = ""
    var town: String = ""
    var street: String = ""
    var lot: String = ""
    var building: String = ""
    var room: String = ""
    var floorPlan: String = ""
    var roomCount: String = ""
    var tags: MutableList<String> = mutableListOf()
    var priceLabel: String = "0"
    var areaLabel: String = "0"
    var rentLabel: String = "0"
    var depositLabel: String = "0"
    var comment: String = ""
    var photoUrl: String = ""
    var thumbnailUrl: String = ""

    var heading : String = ""
    var featured : Boolean = false
    var summary : String = ""
    // Review values the detail screen's review section fills for its page view: shown flag, average
    // score, comment count and whether a new comment is shown ("1"/"0").
    var skkm : String = ""
    var ipi : String = ""
    var t01 : String = ""
    var newCommentFlag : String = ""
}
