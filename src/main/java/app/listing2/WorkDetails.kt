package app.listing2

class WorkDetails {
    /**
     * Only code is nullable and starts null; every other field starts empty.
     */
    var code: String? = null
    var title = ""
    var subtitle = ""
    var author = ""
    var publisher = ""
    var date = ""
    var link = ""
    var imageUrl = ""
    var thumbnail = ""
    var summary = ""
    var genre = ""
    var rating = ""
    var duration = ""
    var episodes = ""
    var status = ""
    var language = ""
    var country = ""
    var type = ""
    var cover = ""
    var price = ""
}
