/*
 * Releases the FragmentNavigator lock whenever the preview reports a selected page. The stored
 * adapter is never read.
 */
package app.estate.ui

import app.util2.FragmentNavigator
import inquiry.PreviewController

class RoomPagerCallback(private val adapter: app.estate.ui.RoomPagerAdapter) : PreviewController.PageSelectedListener {
    override fun onPageSelected(i: Int) {
        FragmentNavigator.releaseLock()
    }
}
