/*
 * Contract a TabPagerController drives: it supplies the pager, tab strip, items, tab layout and
 * sizes, binds each tab view, creates each page's fragment and gives each item its key.
 */
package app.tabs

import android.view.View

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

interface TabPager<ITEM> {
    val viewPager: ViewPager2
    val recyclerView: RecyclerView
    val items: List<ITEM>
    val startPadding: Int
    val endPadding: Int
    val layoutRes: Int
    val itemWidth: Int
    fun bindTab(item: ITEM, view: View, isSelected: Boolean, currentPosition: Int, totalItemCount: Int)
    fun createFragment(item: ITEM): Fragment
    fun getId(item: ITEM): String?
}
