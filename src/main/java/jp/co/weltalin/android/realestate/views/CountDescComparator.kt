/*
 * Orders pairs by the size of their set, largest first: sets of sizes 3 and 1 sort as 3, then 1.
 */
package jp.co.weltalin.android.realestate.views

import java.util.Comparator
import java.util.HashSet

class CountDescComparator<T> : Comparator<Pair<T, HashSet<*>>> {
  override fun compare(lhs: Pair<T, HashSet<*>>, rhs: Pair<T, HashSet<*>>): Int =
    compareValues(rhs.second.size, lhs.second.size)
}
