package app.listing2

import android.graphics.drawable.Drawable
import android.view.View

/**
 * TileButton
 *
 * Enthält Titel, Icon-Drawable, View und OnClickListener.
 *
 */
class TileButton {
    /**
     * All four fields start null; callers must handle each one being unset.
     */
    var title: String? = null
    var icon: Drawable? = null
    var view: View? = null
    var onClick: View.OnClickListener? = null
}
