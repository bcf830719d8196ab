/*
 * Shows a growing list of nearby facilities in a RecyclerView, inflating one sub-item layout per
 * row and leaving the filling of each row to TelvaViaViewHolder.bind.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import aireport.SurroundingContext.AroundGenre.AroundItem
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R

/**
 * 周辺施設のリストにバインドするリストアダプターです。
 */
internal class TelvaViaAdapter(private val context: Context) :
    RecyclerView.Adapter<TelvaViaViewHolder>() {
    /**
     * 周辺施設リストです。
     */
    private val facilities = mutableListOf<AroundItem>()

    override fun onBindViewHolder(holder: TelvaViaViewHolder, i: Int) {
        // An index outside the list leaves the holder unchanged instead of throwing.
        val facility = facilities.getOrNull(i) ?: return
        holder.bind(facility)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): TelvaViaViewHolder {
        val view = LayoutInflater
            .from(context)
            .inflate(
                R.layout.ai_report_around_facility_detail_sub_item_view,
                viewGroup,
                false
            )
        return TelvaViaViewHolder(view)
    }

    override fun getItemCount() = facilities.size

    /**
     * 周辺施設のリストに対象を追加して、リストの描画を更新します。
     */
    fun addFacilities(items: List<AroundItem>) {
        // Items are appended and never replaced, so repeated calls accumulate; the whole list is
        // then redrawn.
        facilities.addAll(items)
        notifyDataSetChanged()
    }
}
