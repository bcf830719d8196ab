/*
 * After the next global layout pass, sets the bookmark list's bottom padding to the layout's
 * measured height and keeps its other three paddings.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ListView
import jp.co.weltalin.android.realestate.R

internal class PaddingLayoutListener(
    private val layout: LinearLayout, fragment: BookmarkListFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    private val fragment = fragment

    override fun onGlobalLayout() {
        // Unregistering first makes this listener run only once.
        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        fragment.view?.findViewById<ListView>(R.id.bookmark_list)?.let {
            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, layout.height)
        }
    }
}
