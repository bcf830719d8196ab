package jp.co.weltalin.android.realestate.views

import android.view.View
import android.widget.ListView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.search3.SearchCacheWriter
import app.util2.ConditionJsonParser
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J27: a search written to the search history (as a search screen does) is listed in the history tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SearchHistoryJobTest {
    @get:Rule val api = LocalApiRule()

    @Test
    fun searchWrittenToHistoryIsShownInHistoryTab() {
        val top = start()
        val search = ConditionJsonParser.buildCurrentSearchJson(top).toString()
        SearchCacheWriter(top).saveJsonResult(search)
        SearchCacheWriter(top).saveJsonResult(search)
        top.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        settle()
        top.findViewById<View>(R.id.item_history).performClick()
        settle()
        // the same search twice is one entry
        assertEquals(1, top.findViewById<ListView>(android.R.id.list).adapter.count)
    }
}
