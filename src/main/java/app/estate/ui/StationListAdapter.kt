/*
 * Lists stations as toggleable check rows: each row shows a check-box icon and the station text
 * colored by the item's isExpanded flag. Tapping a row flips that flag on the TreeItem itself and
 * redraws the list. A row whose subtitle equals "0" uses the zero color unless it is selected.
 */
package app.estate.ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.IconTextView

class StationListAdapter(
    private val context: Context,
    private val stations: List<TreeItem>
) : BaseAdapter() {

    override fun getCount(): Int = if (stations.isEmpty()) 0 else stations.size

    /**
     * getItem returns null for an empty list; otherwise position must be within stations.
     */
    override fun getItem(position: Int): Any? = if (stations.isEmpty()) null else stations[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated on every call and convertView is not reused, so nothing is reset
        // here, and the bold typeface of a selected row cannot carry over to another row.
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(R.layout.select_station_item, parent, false)

        val item = stations[position]
        val empty = StringUtils.isEqual(item.subtitle, "0")

        // アイコン
        layout.findViewById<IconTextView>(R.id.icon_check_view).also {
            it.text = StringUtils.unescape(context.resources.getString(R.string.icon_check_box))
            it.setTextColor(
                ContextCompat.getColor(
                    layout.context,
                    when (item.isExpanded) {
                        true -> R.color.expand_check_box_on_color
                        false -> R.color.expand_check_box_off_color
                    }
                )
            )
        }

        // テキスト
        layout.findViewById<TextView>(R.id.item_text_view).also {
            it.text = item.text
            // isExpanded is checked first, so a selected row whose subtitle is "0" still shows the
            // on color and bold text.
            when {
                item.isExpanded -> {
                    it.setTextColor(ContextCompat.getColor(context, R.color.expand_check_box_on_color))
                    it.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                }
                empty -> {
                    it.setTextColor(ContextCompat.getColor(context, R.color.custom_item_1_font_zero_color))
                }
                else -> {
                    it.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
            }
        }

        // クリック
        layout.setOnClickListener { onItemClick(item, it) }
        return layout
    }

    private fun onItemClick(item: TreeItem, view: View) {
        // Flipping isExpanded changes the TreeItem held in stations, so the selection lives in the
        // list passed in, and notifyDataSetChanged then rebuilds the visible rows.
        item.isExpanded = !item.isExpanded
        this.notifyDataSetChanged()
    }
}
