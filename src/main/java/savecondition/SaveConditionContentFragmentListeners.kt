package savecondition

import android.view.View
import android.widget.TextView
import jp.co.weltalin.android.realestate.R

/** Shows the text of the last search. */
class ChipsAddressListener(private val fragment: View) {
    fun showLastSearch(string: String?) {
        // Does nothing if the view has no such text view.
        val textName = fragment.findViewById<TextView>(R.id.text_content_last_search)
        textName?.text = string
    }
}

/**
 * Shows the new-arrival count.
 * Caps display at 99 with a "+" suffix for overflow.
 */
class NewArrivalCountListener(private val fragment: View) {
    fun showNewArrivalCount(count: Int?) {
        // A null count is shown as 0, a negative count as "0", and anything above 99 as "99+".
        val arrivalCount = count ?: 0
        val arrivalText = fragment.findViewById<TextView>(R.id.text_count_new_arrival)
        arrivalText?.text = when {
            arrivalCount in 0..99 -> arrivalCount.toString()
            arrivalCount > 99 -> String.format("%d+", 99)
            else -> "0"
        }
    }
}
