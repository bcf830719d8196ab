/*
 * Backs a ListView of sort options given as strings. getView builds a simple text row for each
 * option. In cross-buy search mode it greys out options missing from crossBuySearchEnableList, and
 * it shows the row whose position equals sortNum in bold.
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
import jp.co.weltalin.android.realestate.R
import app.util2.StringUtils

internal class SortListAdapter(private val context: Context, private val sortList: List<String>, private val sortNum: String, private val isCrossBuySearch: Boolean = false,
                               private val crossBuySearchEnableList: List<CharSequence> = ArrayList()) : BaseAdapter() {

    override fun getCount(): Int {
        return sortList.size
    }

    /**
     * Both an empty list and an out-of-range index return null.
     */
    override fun getItem(i: Int): Any? {
        return if (sortList.isEmpty()) {
            null
        } else sortList.getOrNull(i)
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Inflates a new row on every call and never reuses the recycled view argument.
     */
    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val viewItem = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false) as TextView
        viewItem.text = sortList[i]
        // setOnClickListener(null) still makes the view clickable, so a tap on a greyed row is
        // taken by the row view itself rather than passed on as a list item click.
        if (this.isCrossBuySearch && !this.crossBuySearchEnableList.contains(sortList[i])) {
            viewItem.setTextColor(ContextCompat.getColor(this.context, R.color.custom_item_1_font_zero_color))
            viewItem.setOnClickListener(null)
        }
        // The position is compared as text, so sortNum "2" highlights the third row. This check
        // runs after the grey-out, so a selected option shows the bold colour even if it is
        // disabled.
        if (StringUtils.isSame(i.toString(), sortNum)) {
            viewItem.setTextColor(ContextCompat.getColor(this.context, R.color.conditions_checkbox_bold))
            viewItem.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            viewItem.setOnClickListener(null)
        }
        return viewItem
    }
}
