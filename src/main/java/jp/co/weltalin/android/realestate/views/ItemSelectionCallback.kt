/*
 * Releases FragmentNavigator's lock whenever a page is selected, whatever its index.
 */
package jp.co.weltalin.android.realestate.views

import app.util2.FragmentNavigator
import inquiry.PreviewController.PageSelectedListener

/**
 * 物件のオフセット選択時にボタンを有効化します。
 */
internal class ItemSelectionCallback : PageSelectedListener {
    override fun onPageSelected(page: Int) {
        FragmentNavigator.releaseLock()
    }
}
