/*
 * A ViewPager that, after a configuration change, refreshes the page of the pager held by its
 * ImagePagerAdapter and asks the PreviewController to redraw the page indicator. Nothing happens
 * past the superclass call when the adapter is not an ImagePagerAdapter or holds no pager.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import inquiry.PreviewController
import app.estate.ui.ImagePagerAdapter

class PreviewViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    var parentViewLogic: PreviewController? = null

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        //アダプタがないと動作しないのでチェックしておく
        val viewPager = (adapter as? ImagePagerAdapter)?.viewPager ?: return
        //一度ページをずらして戻し、表示を更新する
        val position = viewPager.currentItem
        // The pager moves one page ahead and then straight back, so the current page is set again
        // while the final position stays the same.
        viewPager.currentItem = position + 1
        viewPager.currentItem = position

        val parentView = parent

        // The indicator update runs only when the parent is a View and parentViewLogic has been
        // assigned. The value 2 is passed through as given.
        if(parentView is View) {
            //親Viewを渡して表示を更新する
            parentViewLogic?.updatePageIndicator(viewPager, parentView, 2)
        }
    }
}
