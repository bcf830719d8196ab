/*
 * Binds one facility row by showing its number and name, and shows the distance and walking time
 * rounded up only when each value is present, hiding each view otherwise.
 */
package app.estate.ui

import aireport.AIReportRentRoute
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R
import kotlin.math.ceil

class FacilityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val noText: TextView = itemView.findViewById(R.id.service_item_no_text)
    private val nameText: TextView = itemView.findViewById(R.id.service_item_name_text)
    private val distanceText: TextView = itemView.findViewById(R.id.service_item_distance_text)
    private val timeText: TextView = itemView.findViewById(R.id.service_item_time_text)
    internal fun bind(no: Int, facility: AIReportRentRoute.FacilityValue) {
        noText.text = no.toString()
        nameText.text = facility.name
        val distance = facility.distance == null
        if (distance) {
            distanceText.visibility = View.GONE
        } else {
            distanceText.visibility = View.VISIBLE
            // The distance is rounded up to whole metres, so 120.2 shows as "121m", and 120.0
            // stays "120m".
            distanceText.text = ceil(facility.distance!!).toInt().toString() + "m"
        }
        val walkTime = facility.walkMinutes == null
        if (walkTime) {
            timeText.visibility = View.GONE
        } else {
            timeText.visibility = View.VISIBLE
            // The minutes are rounded up the same way, so 4.1 shows as 徒歩5分.
            timeText.text = "徒歩" + ceil(facility.walkMinutes!!).toInt() + "分"
        }
    }

}
