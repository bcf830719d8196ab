/*
 * Keeps a ViewPager2 of fragment pages and a horizontal tab RecyclerView in step for the items a
 * TabPager supplies. setupPagers must be called after construction to attach both adapters. A tab
 * tap goes through selectItem, which moves the pager; the page callback then records the new id,
 * re-centres the strip and notifies the listener with a reason. selectedId, the reloading and
 * tapping flags and a fragment cache keyed by item id are shared by these paths.
 */
package app.tabs

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import app.extensions.launchMain

import jp.co.weltalin.android.realestate.view.common.CenterLinearLayoutManager

class TabPagerController<ITEM>(
    private val parentFragment: Fragment,
    private val tabPager: TabPager<ITEM>,
    private val listener: TabSelectionListener<ITEM>
) {
    /**
     * Key of the highlighted tab; each bind compares an item's key with it to pass isSelected.
     */
    private var selectedId: String? = null

    /**
     * These flags only label page-selection callbacks; reload takes precedence over tap.
     */
    private var reloading: Boolean = false
    private var tapping: Boolean = false
    /**
     * Pages are cached by item key so a recreated page gets the same fragment; refreshFragments
     * drops those whose view is no longer active.
     */
    private var fragmentCache: MutableMap<String?, Fragment> = mutableMapOf()

    val fragments
        get() = fragmentCache.values.toList()

    var currentPosition: Int
        get() = pager.currentItem
        private set(pos) = pager.setCurrentItem(pos, false)

    private val pager: ViewPager2
        get() = tabPager.viewPager
    private val recyclerView: RecyclerView
        get() = tabPager.recyclerView

    init {
        recyclerView.layoutManager = CenterLinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // The first item gets the start padding and the last the end padding; a single
                // item gets both.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left += tabPager.startPadding
                }
                if (parent.getChildAdapterPosition(view) == tabPager.items.size - 1) {
                    outRect.right += tabPager.endPadding
                }
            }
        })

        pager.isSaveEnabled = false
        pager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        pager.offscreenPageLimit = 999
        pager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            private var dragging = false
            private var lastId: String? = ""
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // Any nonzero pixel offset marks the change as a drag until a scroll event reports
                // offset 0.
                dragging = positionOffsetPixels != 0
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val selectedItem = tabPager.items.getOrNull(position) ?: return
                // Looked up before lastId changes, so this is the item of the previous distinct
                // selection, or null if none matches.
                val oldItem = tabPager.items.firstOrNull { getItemId(it) == lastId }
                val selectedId = getItemId(selectedItem)
                // A null key or the same key as last time returns early, so the listener fires
                // once per distinct id.
                if (selectedId != null){
                    if (selectedId != lastId){
                        lastId = selectedId
                        recyclerView.smoothScrollToPosition(position)
                    }else{
                        return
                    }
                } else {
                    return
                }
                // For example, a selection made while reloading is still set reports reload even
                // when dragging is true.
                val changeReason = when {
                    reloading -> ChangeReason.reload
                    tapping -> ChangeReason.tap
                    dragging -> ChangeReason.drag
                    else -> ChangeReason.other
                }
                val newItem = tabPager.items.getOrNull(position) ?: return
                val newId = getItemId(newItem)
                this@TabPagerController.selectedId = newId
                val index = tabPager.items.indexOfFirst { newId == getItemId(it) }
                // Rebinding every tab moves the highlight to the new id before the strip is
                // re-centred and the listener runs.
                recyclerView.adapter?.notifyDataSetChanged()
                scrollToCenter(index, tabPager.itemWidth)
                listener.onTabSelected(selectedItem, oldItem, changeReason)
            }
        })
    }

    enum class ChangeReason { tap, drag, other, reload }

    fun setupPagers() {
        pager.adapter = object : FragmentStateAdapter(parentFragment) {
            override fun containsItem(itemId: Long): Boolean {
                // FragmentStateAdapter keeps a fragment only if its id matches some current item's
                // key mapped through getStableId.
                return tabPager.items.map { getItemId(it) }.map { getStableId(it) }.contains(itemId)
            }

            override fun createFragment(position: Int): Fragment {
                val model = tabPager.items[position]
                // getItemId(model) takes an item here, so it calls the controller's key lookup,
                // not this adapter's position overload.
                val fragment = fragmentCache[getItemId(model)]
                    ?: tabPager.createFragment(model)
                fragmentCache[getItemId(model)] = fragment
                return fragment
            }

            override fun getItemId(position: Int): Long {
                // Out-of-range positions and items without a key both map to id 0.
                val item = tabPager.items.getOrNull(position) ?: return 0
                val itemKey = getItemId(item) ?: return 0
                return getStableId(
                    itemKey
                )
            }

            override fun getItemCount(): Int {
                return tabPager.items.size
            }
        }

        recyclerView.adapter = object : RecyclerView.Adapter<TabViewHolder>()  {

            // Function to handle clicking on an item
            fun onItemClick(item: ITEM, view: View) {
                // tapping is true only while selectItem runs, so only page callbacks dispatched
                // during that call report tap.
                tapping = true
                selectItem(item)
                tapping = false
            }

            override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
                val item = tabPager.items.getOrNull(position) ?: return
                val itemKey = getItemId(item)
                val isSelected = itemKey == selectedId

                tabPager.bindTab(item, holder.itemView, isSelected, position, tabPager.items.size)
                holder.itemView.setOnClickListener {
                    onItemClick(item, it)
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
                val viewHolder = LayoutInflater.from(parent.context).inflate(tabPager.layoutRes, parent, false)
                return TabViewHolder(viewHolder)
            }

            override fun getItemCount(): Int {
                return tabPager.items.size
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshFragments() = launchMain {
        // Fragments whose view is INITIALIZED, DESTROYED or absent are dropped and rebuilt through
        // tabPager.createFragment when next requested.
        fragmentCache = fragmentCache.filter { (_, fragment) -> fragment.isSafeState()}.toMutableMap()
        pager.adapter?.notifyDataSetChanged()
        recyclerView.adapter?.notifyDataSetChanged()
        // Cleared after the pager has laid out, so page callbacks from this refresh report reload.
        pager.post { reloading = false }
    }

    fun setSelectedItem(selectedPageItem: ITEM?) {
        // With no items nothing is refreshed and the selection stays as it was.
        if (tabPager.items.isEmpty()) return
        tapping = false
        reloading = true

        refreshFragments()

        (selectedPageItem ?: findSelectedItem())?.let {
            // With a null argument the item matching the current selectedId is kept; if none
            // matches, selectedId is unchanged.
            selectedId = getItemId(it)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun selectItem(selectedPageItem: ITEM) {
        selectedId = getItemId(selectedPageItem)
        val index = tabPager.items.indexOfFirst { selectedId == getItemId(it)}
        scrollToCenter(index, tabPager.itemWidth)
        this@TabPagerController.currentPosition = index
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun findSelectedItem(): ITEM? {
        return tabPager.items.firstOrNull {
            selectedId == getItemId(it)
        }
    }

    private fun scrollToCenter(index: Int, itemWidth: Int) {
        val recyclerViewWidth = recyclerView.width
        val layoutManager = recyclerView.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager
        // The offset centres the item: a 1080 px strip and 200 px tabs give 540 - 100 = 440 px; a
        // layout manager that is not a LinearLayoutManager makes this a no-op.
        layoutManager?.scrollToPositionWithOffset(
            index,
            recyclerViewWidth / 2 - itemWidth / 2
        )
    }

    private fun getItemId(item: ITEM): String? {
        return tabPager.getId(item)
    }

    private class TabViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
