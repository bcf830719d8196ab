/*
 * Callback receiving the newly selected item, the previous one, and why it changed.
 */
package app.tabs

fun interface TabSelectionListener<ITEM> {
        fun onTabSelected(selectedPageItem: ITEM, oldItem: @UnsafeVariance ITEM?, changeReason: TabPagerController.ChangeReason)
}
