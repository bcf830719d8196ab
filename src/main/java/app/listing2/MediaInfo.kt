/*
 * Mutable holder of descriptive text for a media item; every field starts as an empty string.
 */
package app.listing2

class MediaInfo {
    var name = ""
    var description = ""
    var iconUrl = ""
    var author = ""
    var category = ""
    var tag = ""
    var keyword = ""
    var source = ""
    var language = ""
    var region = ""
    var version = ""
}
