package jp.co.weltalin.android.realestate.views

import android.view.View
import android.widget.ListView
import androidx.fragment.app.FragmentTabHost
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import app.endpoints.EstateType
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import app.search3.SearchCacheWriter
import app.util2.ConditionJsonParser
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.managers.entity.SearchKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J27: a search written to the search history (as a search screen does) is listed in the history tab and drives the recommendations. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SearchHistoryJobTest {
    @get:Rule val api = LocalApiRule()

    @Test
    fun searchWrittenToHistoryIsShownInHistoryTab() {
        val top = start()
        // rentals of 1DK/1LDK in Tokyo, searched three times
        (top.application as IntentManager).apply {
            articleKind = ArticleKind().apply { code = "7"; name = "賃貸" }
            searchKind = SearchKind().apply { code = "2" }
            prefecture = Prefecture().apply { code = "13"; name = "東京都" }
            otherCriteria?.rl = arrayListOf("2")
        }
        val search = ConditionJsonParser.buildCurrentSearchJson(top).toString()
        repeat(3) { SearchCacheWriter(top).saveJsonResult(search) }
        top.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        settle()
        top.findViewById<View>(R.id.item_history).performClick()
        settle()
        // the same search twice is one entry
        assertEquals(1, top.findViewById<ListView>(android.R.id.list).adapter.count)

        // the recommendation tab lists rentals like those searched most
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 2
        fun recommended() = top.findViewById<RecyclerView>(R.id.recycler_view_recommend)?.adapter?.itemCount ?: 0
        settle(top) { recommended() > 0 }
        screenshot(top, "j27_recommend")
        assertTrue(recommended() > 0)
    }

    /** J27/J18: a rental viewed once is listed in the 閲覧履歴 tab; the row's AI report banner opens the AI report. */
    @Test
    fun viewedRentalIsListedAndItsBannerOpensTheAiReport() {
        val estate = api.server.data.estates.first { it.bk == EstateType.RENTAL.code }
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://rent/detail?bid=${estate.id}")))
        settle(top) { top.findViewById<TextView>(R.id.details_estate_name)?.text?.isNotEmpty() == true }
        openDrawerItem(top, "item_history")
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 1
        fun banner() = top.findViewById<View>(R.id.ai_report_small_banner)
        settle(top) { banner()?.visibility == View.VISIBLE }
        screenshot(top, "j27_recent_view")
        assertEquals(1, top.findViewById<ListView>(R.id.estate_list)?.adapter?.count)
        // the row is the viewed rental, matched with the server's answer by its property id
        assertEquals(estate.name, top.findViewById<TextView>(R.id.nameTextView).text.toString())

        banner().performClick()
        fun title() = top.findViewById<TextView>(R.id.room_layout_title_text)?.text?.toString() ?: ""
        settle(top) { title().isNotEmpty() }
        screenshot(top, "j18_ai_report_from_history")
        assertTrue(title(), title().startsWith(estate.station.name))
    }
}
