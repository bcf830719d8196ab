/*
 * A sort tab view. Each constructor inflates the tab layout into this FrameLayout and keeps its
 * name text and bottom icon. bindSortType copies a SortTab's title, sort type and drawable ids,
 * then calls updateSelection, which shows or hides the icon and swaps the background and text
 * color for the selected or unselected state.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.endpoints.SortTab
import app.endpoints.SortType
import jp.co.weltalin.android.realestate.R

class KuchikomiTabView : FrameLayout {
    private lateinit var tabNameTextView: TextView
    private lateinit var tabIcon: ImageView
    /**
     * Drawable resource ids set by bindSortType; while they are null, updateSelection leaves the
     * current background untouched, so call bindSortType first.
     */
    private var selectBackground: Int? = null
    private var unSelectBackground: Int? = null

    /**
     * Stays LATEST until bindSortType sets it from the SortTab.
     */
    var sortType: SortType = SortType.LATEST

    constructor(context: Context) : super(context) {
        bindViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        bindViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        bindViews()
    }

    private fun bindViews() {
        View.inflate(context, R.layout.kuchikomi_tab, this)
        tabNameTextView = findViewById(R.id.kuchikomi_tab_name)
        tabIcon = findViewById(R.id.kuchikomi_icon_bottom)
    }

    fun updateSelection(isSelected: Boolean) {
        // INVISIBLE rather than GONE keeps the icon's layout space when the tab is unselected.
        val icon = if (isSelected) View.VISIBLE else View.INVISIBLE
        tabIcon.visibility = icon

        val backGroundRes = if (isSelected) selectBackground else unSelectBackground
        val textColorRes = if (isSelected) R.color.white else R.color.kuchikomi_text_color

        backGroundRes?.let { tabNameTextView.background = ContextCompat.getDrawable(context, it) }
        tabNameTextView.setTextColor(ContextCompat.getColor(context, textColorRes))
    }

    fun bindSortType(sortType: SortTab, isSelected: Boolean = false) {
        tabNameTextView.text = sortType.title
        this.sortType = sortType.sortType
        selectBackground = sortType.selectedDrawableId
        unSelectBackground = sortType.unSelectedDrawableId
        updateSelection(isSelected)
    }
}
