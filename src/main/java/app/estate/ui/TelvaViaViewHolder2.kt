/*
 * Binds one facility genre into a summary cell with icon, title and count, and styles the cell as
 * disabled when the count is zero or less. Nothing is changed when FacilityGenre does not know the
 * genre code, so a recycled holder then keeps its earlier content.
 */
package app.estate.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.FacilityGenre
import aireport.SurroundingContext.AroundGenre
import jp.co.weltalin.android.realestate.R

/**
 * context is kept only to resolve the background drawables and count colors.
 */
class TelvaViaViewHolder2(
    private val context: Context,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val iconImage = itemView.findViewById<ImageView>(R.id.around_facility_icon_image)
    private val nameText = itemView.findViewById<TextView>(R.id.around_facility_name_text)
    private val countText = itemView.findViewById<TextView>(R.id.around_facility_count_text)

    fun bindGenre(genre: AroundGenre) {
        FacilityGenre.fromGenreCode(genre.genreCode)?.let {
            nameText.text = it.title
            // String.format formats %d with the default locale.
            countText.text = String.format("%d", genre.itemCount)
            iconImage.setImageResource(it.icon)
            // A count of 0 or below selects the disable background and number color, and any
            // positive count, for example 3, selects the enable pair.
            val unavailable = genre.itemCount <= 0
            // Both branches set the background and the count color, so a rebind with a known genre
            // code replaces the previous genre's styling.
            if (unavailable) {
                itemView.background = AppCompatResources.getDrawable(
                    context,
                    R.drawable.ai_report_facility_disable_background
                )
                countText.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.ai_report_around_facility_disable_number
                    )
                )
            } else {
                itemView.background = AppCompatResources.getDrawable(
                    context,
                    R.drawable.ai_report_facility_enable_background
                )
                countText.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.ai_report_around_facility_enable_number
                    )
                )
            }
        }
    }
}
