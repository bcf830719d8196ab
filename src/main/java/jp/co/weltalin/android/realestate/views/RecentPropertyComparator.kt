package jp.co.weltalin.android.realestate.views

import app.search.ApiItem

/**
 * Orders {@link ApiItem} instances by the numeric value of their access date,
 * largest first.
 */
class RecentPropertyComparator : Comparator<ApiItem> {
    /**
     * Arguments are swapped to sort descending. Null or non-numeric keys sort after all numeric
     * ones.
     */
    override fun compare(o1: ApiItem, o2: ApiItem): Int {
        val first = o2.accessDate?.toLongOrNull()
        val second = o1.accessDate?.toLongOrNull()
        return compareValues(first, second)
    }
}
