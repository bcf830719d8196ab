/*
 * Binds a row of the room-layout price chart with label, mean price, building count and a bar
 * whose width is a percentage of a centre reference view. The bar can only be sized after layout,
 * so a one-shot global layout listener measures the centre view and then applies the final width.
 */
package app.estate.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import aireport.AIReportRoomLayoutValueObject
import app.telvavia.IntListener
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R

class RoomLayoutViewHolder(itemView: View, private var listener: IntListener?) : RecyclerView.ViewHolder(itemView) {

    private val centerView: View = itemView.findViewById(R.id.room_layout_center_view)
    private val nameText: TextView = itemView.findViewById(R.id.room_layout_name_text)
    private val priceText: TextView = itemView.findViewById(R.id.room_layout_price_text)
    private val countText: TextView = itemView.findViewById(R.id.room_layout_count_text)
    private val balloonView: View = itemView.findViewById(R.id.room_layout_balloon_view)
    private val graphView: View = itemView.findViewById(R.id.room_layout_graph_view)
    fun bind(roomLayout: AIReportRoomLayoutValueObject, position: Int) {
        nameText.setText(roomLayout.roomLayoutLabel)
        // The 万円 suffix is stripped, the number parsed and reformatted, and the suffix appended
        // again, so "12.5万円" goes in as 12.5. Text that does not parse as a double throws
        // NumberFormatException.
        priceText.setText(StringUtils.Formatter.formatNumber(roomLayout.meanPriceLabel.replace("万円", "").toDouble()) + "万円")
        countText.setText(String.format("%s件", roomLayout.buildingCount))
        // The listener receives the position passed to bind, not one looked up at click time.
        countText.setOnClickListener {
            listener?.onIntValue(position)
        }
        if (roomLayout.looking) {
            balloonView.visibility = View.VISIBLE
        } else {
            balloonView.visibility = View.GONE
        }
        val params = graphView.layoutParams
        // This first width uses the raw graphWidth value until the layout pass below replaces it.
        params.width = roomLayout.graphWidth
        itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first so it runs only once per bind.
                itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Integer percentage of the measured width: 400 px at 25 gives 100 px.
                val width = centerView.measuredWidth * roomLayout.graphWidth / 100
                val params = graphView.layoutParams
                params.width = width
                graphView.layoutParams = params
            }
        })
    }

}
