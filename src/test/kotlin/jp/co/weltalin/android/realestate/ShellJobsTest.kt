package jp.co.weltalin.android.realestate

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.views.HistoryTabFragment
import jp.co.weltalin.android.realestate.views.InformationFragment
import jp.co.weltalin.android.realestate.views.PrefecturesFragment
import jp.co.weltalin.android.realestate.views.RentalDetailFragment
import jp.co.weltalin.android.realestate.views.TopFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The shell's jobs from the app's start: side menu, bottom tabs, home tiles, version check, deep links. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShellJobsTest {
    @get:Rule val api = LocalApiRule()

    private fun TopActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)

    /** Taps a view of the home screen; returns the screen shown then. */
    private fun tapOnHome(id: Int) = start().let { top ->
        top.findViewById<View>(id).performClick()
        settle(top)
        top.shown()
    }

    /** The side menu's notices item opens the notices screen with the server's notices as rows. */
    @Test
    fun sideMenuOpensNotices() {
        val top = start()
        openDrawerItem(top, "item_information")
        assertTrue(top.shown() is InformationFragment)
        val list = top.findViewById<ListView>(R.id.informationListView)
        settle(top) { list.childCount > 0 }
        assertEquals(3, list.adapter.count)
        assertEquals("年末年始の物件情報更新について", list.getChildAt(0).findViewById<TextView>(R.id.titleTextView).text.toString())
    }

    /** Home: the history tab of the bottom tabs opens the history screen. */
    @Test
    fun bottomTabOpensHistory() {
        assertTrue(tapOnHome(R.id.bottom_tab_hist) is HistoryTabFragment)
    }

    /** Home: with no prefecture chosen yet, a property-type tile asks for the prefecture first. */
    @Test
    fun tileWithoutPrefectureOpensPrefectures() {
        assertTrue(tapOnHome(R.id.search_rental) is PrefecturesFragment)
    }

    /** A required version above the app's own shows the update dialog, which cannot be cancelled. */
    @Test
    fun newerRequiredVersionShowsUpdateDialog() {
        System.setProperty("localapi.version.android_required", "9.0.0")
        try {
            start()
        } finally {
            System.clearProperty("localapi.version.android_required")
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("バージョンアップのお願い", dialog.findViewById<TextView>(R.id.alertTitle).text.toString())
    }

    /**
     * A rent detail link by bid opens that property's rent detail. Back on the home screen,
     * the side menu's just-viewed item opens that detail again.
     */
    @Test
    fun detailLinkOpensRentDetailThatSideMenuReopens() {
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://rent/detail?bid=p00001")))
        assertTrue(top.shown() is RentalDetailFragment)
        top.onBackPressedDispatcher.onBackPressed()
        settle(top)
        assertTrue(top.shown() is TopFragment)
        openDrawerItem(top, "item_recent_show")
        assertTrue(top.shown() is RentalDetailFragment)
    }
}
