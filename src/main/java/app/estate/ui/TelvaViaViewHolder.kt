/*
 * Holds the three text views of a facility row, looked up once per holder and refilled on each
 * bind call.
 */
package app.estate.ui

import aireport.SurroundingContext.AroundGenre.AroundItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R.id

internal class TelvaViaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val name = itemView.findViewById<TextView>(id.around_facility_detail_name_text)
    private val distance = itemView.findViewById<TextView>(id.around_facility_detail_distance_text)
    private val walkMinute = itemView.findViewById<TextView>(id.around_facility_detail_time_text)
    fun bind(facility: AroundItem) {
        name.text = facility.name
        // Distance and walking time are rounded up with ceil; for example, 120.2 shows as 121m and
        // 3.1 shows as 徒歩4分.
        distance.text = "${Math.ceil(facility.distance).toInt()}m"
        walkMinute.text = "徒歩${Math.ceil(facility.walkMinutes).toInt()}分"
    }
}
