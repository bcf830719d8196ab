package app.listing

import android.view.View

/**
 * Receives the side menu's open, close and state-change events.
 */
interface DrawerCallback {
    fun onDrawerOpened(drawerView: View)

    fun onDrawerClosed(drawerView: View)

    fun onDrawerStateChanged(newState: Int)
}
