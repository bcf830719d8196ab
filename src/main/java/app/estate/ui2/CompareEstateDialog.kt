/*
 * Shows a dialog that lists the given properties side by side through a CompareAdapter and lets
 * the user reorder them by price, floor or exclusive area. Each sort button sorts listItems in
 * place, which is the same list object handed to the adapter, and then asks the adapter to redraw.
 * Each comparator parses a text field of PropertyItem with the companion's lenient parsers, so
 * empty or unparseable values fall back to an extreme value and sink to the end. The views are
 * built in onCreate, which runs when the dialog is first shown.
 */
package app.estate.ui2

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.estate.ui.CompareAdapter
import app.estate.ui.PropertyItem
import java.util.Collections
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager

/**
 * Stores the caller's list reference rather than a copy, so sorting here also reorders the
 * caller's list.
 */
class CompareEstateDialog internal constructor(activity: TopActivity, mContext: Context, listItem: MutableList<PropertyItem>, dbDetailHistory: DatabaseManager.DetailHistoryStore?) : AlertDialog(mContext) {
    private val context: Context = mContext
    private val listItems: MutableList<PropertyItem>
    private val activity: TopActivity
    private val dbDetailHistory: DatabaseManager.DetailHistoryStore?
    private fun sortByPrice(compareAdapter: CompareAdapter, view: View) {
        Collections.sort(listItems, CompareEstateDialog.PriceComparator())
        compareAdapter.notifyDataSetChanged()
    }

    private class PriceComparator : java.util.Comparator<PropertyItem> {
        override fun compare(propertyItem: PropertyItem, other: PropertyItem): Int {
            // Sorts by the price in extraText, lowest first: 100 against 250 gives -1, so 100
            // comes first. A blank or non-numeric price becomes Int.MAX_VALUE and goes last.
            val otherValue: Int = CompareEstateDialog.parseIntOrDefault(other.extraText, Int.MAX_VALUE)
            val value: Int = CompareEstateDialog.parseIntOrDefault(propertyItem.extraText, Int.MAX_VALUE)
            return if (otherValue > value) -1 else 1
        }
    }

    private fun sortByFloor(compareAdapter: CompareAdapter, view: View) {
        Collections.sort(listItems, CompareEstateDialog.FloorComparator())
        compareAdapter.notifyDataSetChanged()
    }

    private class FloorComparator : java.util.Comparator<PropertyItem> {
        override fun compare(propertyItem: PropertyItem, other: PropertyItem): Int {
            // Sorts by the number parsed from nearbyInfo, highest first: 3 against 10 puts 10
            // first. Missing values become Int.MIN_VALUE and go last.
            val otherValue: Int = CompareEstateDialog.parseIntOrDefault(other.nearbyInfo, Int.MIN_VALUE)
            val value: Int = CompareEstateDialog.parseIntOrDefault(propertyItem.nearbyInfo, Int.MIN_VALUE)
            return if (otherValue < value) -1 else 1
        }
    }

    private fun sortByMonopolyArea(compareAdapter: CompareAdapter, view: View) {
        Collections.sort(listItems, CompareEstateDialog.MonopolyAreaComparator())
        compareAdapter.notifyDataSetChanged()
    }

    private class MonopolyAreaComparator : java.util.Comparator<PropertyItem> {
        override fun compare(propertyItem: PropertyItem, other: PropertyItem): Int {
            // Sorts by the area in memo2 after stripping the ㎡ sign, so "45.5㎡" compares as 45.5,
            // largest first. Missing or unparseable text becomes Double.MIN_VALUE, the smallest
            // positive double, and sorts after every larger area.
            val otherArea: Double = CompareEstateDialog.parseDoubleOrDefault(other.memo2?.replace("㎡", ""), Double.MIN_VALUE)
            val area: Double = CompareEstateDialog.parseDoubleOrDefault(propertyItem.memo2?.replace("㎡", ""), Double.MIN_VALUE)
            return if (otherArea < area) -1 else 1
        }
    }

    private fun dismissDialog(view: View) {
        dismiss()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val window = window
        if (window != null) {
            window.setContentView(R.layout.estate_list_compare_dialog)
            val titleTextView = window.findViewById<TextView>(R.id.titleTextView)
            // The title puts the item count ahead of a fixed label. It is counted once at
            // creation.
            titleTextView.text = listItems.size.toString() + "件の物件を表示しています"
            val compareAdapter = CompareAdapter(activity, context, listItems, this, dbDetailHistory)
            val listView = window.findViewById<ListView>(R.id.list)
            listView.adapter = compareAdapter
            // Added as a ListView header, so it scrolls with the rows but is not part of the
            // adapter data.
            listView.addHeaderView(LayoutInflater.from(getContext()).inflate(R.layout.estate_list_compare_item_header, null))
            window.findViewById<LinearLayout>(R.id.sortByPriceButton).setOnClickListener { view ->
                sortByPrice(
                    compareAdapter,
                    view
                )
            }
            window.findViewById<LinearLayout>(R.id.sortByFloorButton).setOnClickListener { view ->
                sortByFloor(
                    compareAdapter,
                    view
                )
            }
            window.findViewById<LinearLayout>(R.id.sortByMonopolyAreaButton).setOnClickListener { view ->
                sortByMonopolyArea(
                    compareAdapter,
                    view
                )
            }
            window.findViewById<LinearLayout>(R.id.cancelButton).setOnClickListener { view -> dismissDialog(view) }
        }
    }

    companion object {
        private fun parseDoubleOrDefault(string: String?, defVal: Double): Double {
            var defVal = defVal
            if (string == null || string.length <= 0) {
                return defVal
            }
            try {
                defVal = string.toDouble()
            } catch (ignored: Exception) {
            }
            return defVal
        }

        /**
         * Uses the same rule for Int: "7" gives 7, while "7.5" or " 7" keeps defVal because toInt
         * throws on them.
         */
        private fun parseIntOrDefault(string: String?, defVal: Int): Int {
            var defVal = defVal
            if (string == null || string.length <= 0) {
                return defVal
            }
            try {
                defVal = string.toInt()
            } catch (ignored: Exception) {
            }
            return defVal
        }
    }

    init {
        listItems = listItem
        this.activity = activity
        this.dbDetailHistory = dbDetailHistory
    }
}
