/*
 * Adds a drawable as a style image by converting it to a bitmap first.
 */
package app.mapbox.util

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import com.mapbox.maps.Style

fun Style.addImage(imageId: String, drawable: Drawable) {
    addImage(imageId, drawable.toBitmap())
}
