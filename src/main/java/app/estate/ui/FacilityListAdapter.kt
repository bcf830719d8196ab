/*
 * A RecyclerView adapter that shows facility values. It inflates the same item layout for every
 * row and binds each row with its value and a one-based number. setFacilities replaces the whole
 * list and redraws every row.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import aireport.AIReportRentRoute
import jp.co.weltalin.android.realestate.R

class FacilityListAdapter(private val context: Context) :
    RecyclerView.Adapter<FacilityViewHolder>() {

    private var facilities: List<AIReportRentRoute.FacilityValue> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FacilityViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.ai_report_service_item_view, parent, false)
        return FacilityViewHolder(view)
    }

    override fun onBindViewHolder(holder: FacilityViewHolder, position: Int) {
        // Passes position + 1 so the first row is numbered 1 rather than 0.
        holder.bind(position + 1, facilities[position])
    }

    override fun getItemCount(): Int = facilities.size

    internal fun setFacilities(facilities: List<AIReportRentRoute.FacilityValue>) {
        this.facilities = facilities
        notifyDataSetChanged()
    }
}
