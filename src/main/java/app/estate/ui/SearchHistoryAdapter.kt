/*
 * Backs a search-location list whose rows are LocationEntry objects, where each entry's pageIndex
 * is its view type and picks one of four row layouts. buildSearchItems assembles and returns a new
 * list of heading, search-mode and recent-history entries read from the app's city store. getView
 * inflates and fills a row from the list given to the constructor. setItemWidth stores a width
 * that getView applies to every row it creates afterwards.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import app.util2.StringUtils

class SearchHistoryAdapter(private val context: Context, private val items: List<LocationEntry>) : BaseAdapter() {

    /**
     * Row width applied in getView; it stays MATCH_PARENT until setItemWidth is called.
     */
    private var itemWidth = WindowManager.LayoutParams.MATCH_PARENT

    /**
     * Returns a new list and leaves the adapter's own items untouched. With isAddAreaSt true and
     * two stored history entries, the result has 7 entries: the heading, city and station rows,
     * the current-location row, the recent-search heading and the two history rows.
     */
    fun buildSearchItems(isAddAreaSt: Boolean): java.util.ArrayList<LocationEntry> {
        val items = java.util.ArrayList<LocationEntry>()

        if (isAddAreaSt) {
            val titleEntry = LocationEntry()
            titleEntry.pageIndex = 0
            titleEntry.label = "市区町村／駅／現在地から探す"
            titleEntry.title = ""
            items.add(titleEntry)

            val cityEntry = LocationEntry()
            cityEntry.pageIndex = 3
            cityEntry.label = "市区町村から探す"
            cityEntry.title = ""
            items.add(cityEntry)

            val stationEntry = LocationEntry()
            stationEntry.pageIndex = 3
            stationEntry.label = "駅から探す"
            stationEntry.title = ""
            items.add(stationEntry)
        } else {
            val titleEntry = LocationEntry()
            titleEntry.pageIndex = 0
            titleEntry.label = "現在地から探す"
            titleEntry.title = ""
            items.add(titleEntry)
        }

        // 現在地周辺
        val currentEntry = LocationEntry()
        // pageIndex 2 renders this row with the location icon layout in getView.
        currentEntry.pageIndex = 2
        currentEntry.label = "現在地周辺"
        currentEntry.title = ""
        items.add(currentEntry)

        // The application context must be an IntentManager, or this cast throws
        // ClassCastException.
        val context = context.applicationContext as IntentManager

        // Up to three stored history entries are read under fixed keys; any missing one is left
        // out of the list.
        val item1 = context.realEstateManager?.cityStore?.getByKey("SearchMapHistory1")
        val item2 = context.realEstateManager?.cityStore?.getByKey("SearchMapHistory2")
        val item3 = context.realEstateManager?.cityStore?.getByKey("SearchMapHistory3")

        // The recent-search heading is added only when at least one history entry exists.
        if (item1 != null || item2 != null || item3 != null) {
            // 最近の検索
            val historyTitleEntry = LocationEntry()
            historyTitleEntry.pageIndex = 0
            historyTitleEntry.label = "最近の検索"
            historyTitleEntry.title = ""
            items.add(historyTitleEntry)
        }

        // Running number of the history entries actually shown
        var historyCount = 0

        // History rows copy value1 to label, value2 to title and value3 to description, and use
        // pageIndex 1 and code "4".
        if (item1 != null) {
            val aLocationEntry = LocationEntry()
            aLocationEntry.pageIndex = 1
            aLocationEntry.label = item1.value1
            aLocationEntry.description = item1.value3
            aLocationEntry.title = item1.value2
            aLocationEntry.code = "4"
            aLocationEntry.count = 1
            items.add(aLocationEntry)
            historyCount = 1
        }

        // count numbers the shown history rows from 1 without gaps: with only entries 1 and 3
        // present they get 1 and 2, and with only entry 3 it gets 1.
        if (item2 != null) {
            val aLocationEntry = LocationEntry()
            aLocationEntry.pageIndex = 1
            aLocationEntry.label = item2.value1
            aLocationEntry.description = item2.value3
            aLocationEntry.title = item2.value2
            aLocationEntry.code = "4"
            historyCount++
            aLocationEntry.count = historyCount
            items.add(aLocationEntry)
        }

        if (item3 != null) {
            val aLocationEntry = LocationEntry()
            aLocationEntry.pageIndex = 1
            aLocationEntry.label = item3.value1
            aLocationEntry.description = item3.value3
            aLocationEntry.title = item3.value2
            aLocationEntry.code = "4"
            aLocationEntry.count = historyCount + 1
            items.add(aLocationEntry)
        }

        return items
    }

    /**
     * Inflates a new row on every call from the layout chosen by the entry's pageIndex, fills it
     * from items, then applies the configured width.
     */
    override fun getView(index: Int, view: View?, viewGroup: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = when(getItemViewType(index)) {
            0 -> inflater.inflate(R.layout.search_map_sub_list_item_title, viewGroup, false)
            1 -> inflater.inflate(R.layout.search_map_sub_list_item, viewGroup, false)
            2 -> inflater.inflate(R.layout.search_map_sub_list_item_with_icon, viewGroup, false)
            3 -> inflater.inflate(R.layout.search_map_sub_list_item_with_image, viewGroup, false)
            else -> inflater.inflate(R.layout.search_map_sub_list_item, viewGroup, false)
        }

        val item = items[index]
        when(getItemViewType(index)) {
            0 -> {
                val titleTextView = itemView.findViewById<TextView>(R.id.TitleTextView)
                titleTextView.setText(item.label)
            }
            1 -> {
                itemView.findViewById<TextView>(R.id.ItemListView).setText(item.label)
                itemView.findViewById<TextView>(R.id.ItemListView2).setText(item.description)
            }
            2 -> {
                val icon = itemView.findViewById<IconTextView>(R.id.ItemListViewIcon)
                icon.setText(StringUtils.clean(context.resources.getString(R.string.icon_my_location)))
                itemView.findViewById<TextView>(R.id.ItemListViewText).setText(item.label)
            }
            3 -> {
                val imageIcon = itemView.findViewById<ImageView>(R.id.ItemListViewImage)
                // Image rows get the station icon when the label contains 駅 and the area icon
                // otherwise, both tinted amairo.
                if(item.label!!.contains("駅")) {
                    imageIcon.setImageResource(R.drawable.icon_station)
                    imageIcon.setColorFilter(ContextCompat.getColor(context, R.color.amairo))
                } else {
                    imageIcon.setImageResource(R.drawable.icon_area)
                    imageIcon.setColorFilter(ContextCompat.getColor(context, R.color.amairo))
                }
                itemView.findViewById<TextView>(R.id.ItemListViewText).setText(item.label)
            }
            else -> itemView.findViewById<TextView>(R.id.ItemListView).setText(item.label)
        }

        // Because inflate was given viewGroup, the row already has layout params generated by the
        // parent, and only their width is replaced.
        val params = itemView.layoutParams
        params.width = itemWidth
        itemView.layoutParams = params

        return itemView
    }

    fun setItemWidth(width: Int) {
        itemWidth = width
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * A row's view type is its pageIndex, so ListView needs pageIndex to stay between 0 and 3 to
     * match getViewTypeCount.
     */
    override fun getItemViewType(index: Int): Int = items[index].pageIndex

    override fun getViewTypeCount(): Int = 4
}
