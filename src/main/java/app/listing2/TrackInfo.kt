/*
 * Holds a music track's title, artist, album, genre and year as text.
 */
package app.listing2

class TrackInfo {
    var title: String = ""
    var artist = ""
    var album = ""
    var genre = ""
    var year = ""
}
