/*
 * Feeds a ListView of EstateReportDraft rows using two layouts, chosen by each entry's pageIndex.
 * An entry with pageIndex 0 becomes a title row showing only its label. An entry with 1 shows its
 * label and summary, and any other value reuses the item layout with only the label set.
 * getItemViewType returns that same pageIndex, so the layout choice in getView and the ListView's
 * matching of recycled views both follow one value.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import jp.co.weltalin.android.realestate.R

class CommutingTimeAdapter(private val context: Context, private val items: List<EstateReportDraft>) :
    BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(index: Int): Int {
        return items[index].pageIndex
    }

    /**
     * A row is inflated only when no recycled view is handed in, but its text is set on every
     * call, so a reused row never keeps the previous entry's label or summary.
     */
    override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val type = getItemViewType(index)
            when (type) {
                0 -> convertView = inflater.inflate(R.layout.commutingtimesub_list_item_title, parent, false)
                1 -> convertView = inflater.inflate(R.layout.commutingtimesub_list_item, parent, false)
                else -> convertView = inflater.inflate(R.layout.commutingtimesub_list_item, parent, false)
            }
        }

        val item = items[index]
        val type = getItemViewType(index)
        // The type is read again here because a recycled view skips the inflation branch above,
        // yet still needs the right fields filled.
        when (type) {
            0 -> {
                val textView = convertView.findViewById<TextView>(R.id.TitleTextView)
                textView.text = item.label
            }
            1 -> {
                val textView1 = convertView.findViewById<TextView>(R.id.ItemListView)
                textView1.text = item.label

                val textView2 = convertView.findViewById<TextView>(R.id.ItemListView2)
                textView2.text = item.summary
            }
            else -> {
                val textView3 = convertView.findViewById<TextView>(R.id.ItemListView)
                textView3.text = item.label
            }
        }
        return convertView
    }
}
