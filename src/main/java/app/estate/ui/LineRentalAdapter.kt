/*
 * Shows a list of LineRentalValueObject.Line entries in a RecyclerView. Each row is inflated from
 * ai_report_line_item_view and filled by LineRentalViewHolder.bind.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import aireport.LineRentalValueObject
import app.telvavia.StringListener
import jp.co.weltalin.android.realestate.R

class LineRentalAdapter(private val context: Context) : RecyclerView.Adapter<LineRentalViewHolder>() {

    /**
     * Every assignment triggers a full notifyDataSetChanged, even when the same list is set again.
     */
    var lineRentals: List<LineRentalValueObject.Line> = listOf()
        set(value) {
            field = value
            this.notifyDataSetChanged()
        }
    /**
     * Handed to each holder when it is created, so a listener set later reaches only holders
     * created after that.
     */
    var rentalListener: StringListener? = null

    override fun onBindViewHolder(holder: LineRentalViewHolder, position: Int) {
        // A position past the list end binds nothing and leaves the holder as it was.
        lineRentals.getOrNull(position)?.let(holder :: bind)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineRentalViewHolder {
        val rootView = LayoutInflater.from(context).inflate(R.layout.ai_report_line_item_view, parent, false)
        return LineRentalViewHolder(rootView, context, rentalListener)
    }

    override fun getItemCount(): Int {
        return lineRentals.size
    }
}
