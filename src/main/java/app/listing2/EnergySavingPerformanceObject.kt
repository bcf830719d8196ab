/*
 * Data class pairing a caption and an image URL, both defaulting to empty.
 */
package app.listing2

data class EnergySavingPerformanceObject(
    var caption: String = "",
    var imageUrl: String = "",
) {
    companion object
}
