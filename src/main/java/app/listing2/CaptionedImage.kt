package app.listing2

/** An image of a new-apartment digest with its caption. */
data class CaptionedImage(val caption: String, val imageUrl: String)
