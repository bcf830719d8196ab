package app.tabs

fun interface TabSelectionListener<out ITEM> {
        fun onTabSelected(selectedPageItem: ITEM, oldItem: @UnsafeVariance ITEM?, changeReason: TabPagerController.ChangeReason)
}
