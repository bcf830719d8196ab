/*
 * Serves a fixed list of TopChildFragment pages to a ViewPager2. The page count is the size of the
 * list passed to setFragments.
 */
package app.estate.ui

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import jp.co.weltalin.android.realestate.views.TopChildFragment

class EstateFragmentAdapter(fragment: Fragment) : FragmentStateAdapter(
    fragment
) {
    private var fragments: List<TopChildFragment> = emptyList()

    fun setFragments(fragments: List<TopChildFragment>) {
        this.fragments = fragments
    }

    override fun createFragment(position: Int): TopChildFragment {
        // A position with no entry gets a new, blank TopChildFragment instead of throwing.
        var f = fragments.getOrNull(position)
        if (f == null) f = TopChildFragment()
        return f
    }

    fun getFragment(position: Int): TopChildFragment? {
        return fragments.getOrNull(position)
    }

    override fun getItemCount(): Int {
        return fragments.size
    }
}
