/*
 * Lists AI report room layouts, with each row bound by RoomLayoutViewHolder along with its
 * position, and passes an optional IntListener to every holder it creates. setRoomLayouts replaces
 * the list and redraws all rows.
 */
package app.estate.ui

import aireport.AIReportRoomLayoutValueObject
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.telvavia.IntListener
import jp.co.weltalin.android.realestate.R

class RoomLayoutAdapter(private val context: Context) :
    RecyclerView.Adapter<RoomLayoutViewHolder>() {

    private var roomLayouts: List<AIReportRoomLayoutValueObject> = emptyList()
    private var roomLayoutListener: IntListener? = null

    override fun onBindViewHolder(holder: RoomLayoutViewHolder, position: Int) {
        // Positions outside the list are skipped without binding.
        val roomLayout = roomLayouts.getOrNull(position) ?: return
        holder.bind(roomLayout, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomLayoutViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.ai_report_room_layout_item_view, parent, false)
        // The listener reaches a holder only here, when the holder is created, so
        // setRoomLayoutListener must be called before the list creates its holders if they are to
        // receive it.
        return RoomLayoutViewHolder(itemView, roomLayoutListener)
    }

    fun setRoomLayoutListener(roomLayoutListener: IntListener) {
        this.roomLayoutListener = roomLayoutListener
    }

    fun setRoomLayouts(roomLayouts: List<AIReportRoomLayoutValueObject>) {
        this.roomLayouts = roomLayouts
        notifyDataSetChanged()
    }

    override fun getItemCount() = roomLayouts.size
}
