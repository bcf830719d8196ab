/*
 * Supplies rows for a station suggestion list from a list of EstateReportDraft items, using the
 * item's pageIndex as its view type. Type 0 uses the title layout and shows only the label, types
 * 1 and 2 show the label and description, and any other type shows only the label. The width set
 * through setItemWidth is written into every row's layout params as it is built.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import jp.co.weltalin.android.realestate.R

class StationSuggestAdapter(context: Context, private val items: List<EstateReportDraft>) :
    BaseAdapter() {
    /**
     * Despite its name, this holds the Context, which is used to obtain the LayoutInflater.
     */
    private lateinit var itemWidth: Context
    /**
     * -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so rows fill the parent until setItemWidth is
     * called.
     */
    private var itemWidth2 = -1

    init {
        this.itemWidth = context
    }
    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * pageIndex must be in the range 0 to 2 to fit the three declared view types.
     */
    override fun getItemViewType(index: Int): Int {
        return items[index].pageIndex
    }

    override fun getViewTypeCount(): Int {
        return 3
    }
    @Suppress("ReturnCount")
    override fun getView(index: Int, view: View?, viewGroup: ViewGroup): View {
        val inflater =
            itemWidth.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view1 = when {
            getItemViewType(index) == 0 -> inflater.inflate(
                R.layout.station_select_suggest_list_item_title,
                viewGroup,
                false,
            )
            else -> inflater.inflate(R.layout.station_select_suggest_list_item, viewGroup, false)
        }
        val viewTyped = view1.let {
            items[index]
        }
        when (getItemViewType(index)) {
            0 -> view1.findViewById<TextView>(R.id.TitleTextView).text = viewTyped.label
            1, 2 -> {
                view1.findViewById<TextView>(R.id.ItemListView).text = viewTyped.label
                view1.findViewById<TextView>(R.id.ItemListView2).text = viewTyped.description
            }
            else -> view1.findViewById<TextView>(R.id.ItemListView).text = viewTyped.label
        }
        // inflate with a parent and attachToRoot false sets layout params, so they are non-null
        // here.
        val layoutParams = view1.layoutParams
        layoutParams.width = itemWidth2
        view1.layoutParams = layoutParams
        return view1
    }

    /**
     * Only rows built after this call get the new width, so the list needs to redraw for existing
     * rows to change.
     */
    fun setItemWidth(width: Int) {
        itemWidth2 = width
    }
}
