package savecondition

import android.widget.TextView
import androidx.core.view.isVisible
import app.endpoints.EstateCategory
import app.estate.ui.EstateInfoBase
import app.estate.ui.PropertyItem
import app.extensions.hasText

/** Show the text view when the string has text; hide it otherwise. */
fun TextView.setTextOrHide(text: String?) {
    // The text is set even when the view ends up hidden.
    this.text = text
    isVisible = text.hasText
}

/** New apartments represent themselves; any other item is represented by its first main item. */
fun PropertyItem.resolveCondition(): EstateInfoBase? {
    val cat = EstateCategory.fromCode(layout)
    // Returns null for a non-new-apartment item with no main items.
    return if (cat == EstateCategory.NEW_APARTMENT) this else items.firstOrNull()
}
