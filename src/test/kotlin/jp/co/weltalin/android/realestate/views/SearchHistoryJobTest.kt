package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentTabHost
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.EstateType
import app.estate.ui.TreeItem
import app.util2.AppPrefs
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import savecondition.RecommendListAdapter

/**
 * Searches run from the search screens are listed in the history tab and drive the recommendations. An area
 * alone builds none (PresetConditionManager needs a layout, walk, age, keyword or preference besides the area).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SearchHistoryJobTest {
    init {
        // The JDK server's old idle time (30 s, checked every 10 s) made 1 s, checked every 0.1 s, so that the 1.5 s gap
        // below stands for 30 s; the JDK reads them when the JVM's first server starts. The local server sets its own idle time.
        System.setProperty("sun.net.httpserver.idleInterval", "1")
        System.setProperty("sun.net.httpserver.clockTick", "100")
    }

    @get:Rule val api = LocalApiRule()

    /** Rent (or the [kind] tile's), 新宿区 + 渋谷区 of 東京都, with the walk time of the conditions screen's choice [walk] (0: none), then back to the top unless [stay]. */
    private fun searchShinjukuAndShibuya(top: TopActivity, walk: Int, stay: Boolean = false, kind: Int = R.id.search_rental) {
        fun tap(id: Int) = top.findViewById<View>(id).performClick().also { settle(top) }
        fun pick(list: AbsListView, pos: Int) = list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong()).also { settle(top) }
        tap(kind)
        tap(R.id.search_style_area)
        val cities = top.findViewById<ListView>(R.id.city_list_view)
        listOf("新宿区", "渋谷区").forEach { ward -> pick(cities, (0 until cities.adapter.count).first { (cities.adapter.getItem(it) as? TreeItem)?.key == ward }) }
        tap(R.id.city_conditions_button)
        if (walk > 0) {
            top.findViewById<ViewGroup>(R.id.conditions_rows).getChildAt(5).performClick() // 駅徒歩
            settle(top)
            pick((ShadowDialog.getLatestDialog() as AlertDialog).listView, walk)
        }
        tap(R.id.conditions_search_button)
        while (!stay && top.supportFragmentManager.backStackEntryCount > 0) top.onBackPressedDispatcher.onBackPressed().also { settle(top) }
    }

    @Test
    fun searchesFromTheUiAreListedInHistoryAndDriveTheRecommendations() {
        val top = start()
        AppPrefs.setLastSelectPrefecture(top, "13,東京都")
        fun recommended() = top.findViewById<RecyclerView>(R.id.recycler_view_recommend)?.adapter as? RecommendListAdapter
        fun openRecommendations() {
            openDrawerItem(top, "item_history")
            top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 2
            settle(top) { (recommended()?.itemCount ?: 0) > 0 }
        }
        searchShinjukuAndShibuya(top, 0)
        screenshot(top, "home_last_search")
        // the home screen's last search row: the kind, the prefecture and the wards (no stations chosen, none shown)
        assertEquals("賃貸 東京都、渋谷区、新宿区", top.findViewById<TextView>(R.id.top_lastsearch_condition_textview).text.toString())
        openRecommendations()
        assertEquals(0, recommended()!!.itemCount)
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.recommend_empty_layout).visibility)
        openDrawerItem(top, "item_top")

        // 徒歩5分以内 (the fourth choice): rentals of those wards within a 5-minute walk
        repeat(3) { searchShinjukuAndShibuya(top, 3) }
        openRecommendations()
        screenshot(top, "recommend")
        val near = api.server.data.estates.filter { it.bk == EstateType.RENTAL.code && it.city.code in setOf("13104", "13113") && it.walk <= 5 }.map { it.name }
        fun listed() = recommended()!!.listInfoItem.map { it.displayName }.sortedBy { it }
        assertEquals(near.sorted(), listed())
        // the same search thrice is one entry, beside the area-only one
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 0
        settle(top)
        assertEquals(2, top.findViewById<ListView>(android.R.id.list).adapter.count)
        // back on the tab after the app's pooled connection has idled past the server's idle time: the same rentals
        Thread.sleep(1500)
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 2
        settle(top) { (recommended()?.itemCount ?: 0) > 0 }
        assertEquals(near.sorted(), listed())
    }

    /** The 検索履歴 row of a search with 徒歩5分以内 shows that choice on its condition line; the home screen's last search row names it once. */
    @Test
    fun searchHistoryRowShowsTheWalkTimeChosen() {
        val top = start()
        AppPrefs.setLastSelectPrefecture(top, "13,東京都")
        searchShinjukuAndShibuya(top, 3)
        screenshot(top, "home_last_search_walk")
        assertEquals("賃貸 東京都、渋谷区、新宿区、駅徒歩5分以内", top.findViewById<TextView>(R.id.top_lastsearch_condition_textview).text.toString())
        openDrawerItem(top, "item_history")
        fun sub() = top.findViewById<TextView>(R.id.text_view_condition_sub)?.text?.toString()
        settle(top) { sub() != null }
        screenshot(top, "search_history_walk")
        assertEquals("徒歩5分以内", sub())
    }

    /** The home screen's last search row names a used flat's rental-in-progress exclusion once. */
    @Test
    fun lastSearchRowNamesEachConditionOnce() {
        val top = start()
        AppPrefs.setLastSelectPrefecture(top, "13,東京都")
        searchShinjukuAndShibuya(top, 0, kind = R.id.search_used_apart)
        screenshot(top, "home_last_search_used_flat")
        assertEquals("中古マンション 東京都、渋谷区、新宿区、賃貸中の物件を含まない", top.findViewById<TextView>(R.id.top_lastsearch_condition_textview).text.toString())
    }

    /** A used-flat search of 渋谷区 with 1LDK (the used kinds' code 3) lists its 1LDK flats alone, and its 検索履歴 row reads 1LDK. */
    @Test
    fun usedFlatLayoutSearchListsThatLayoutAndHistoryReadsIt() {
        val top = start()
        AppPrefs.setLastSelectPrefecture(top, "13,東京都")
        fun tap(id: Int) = top.findViewById<View>(id).performClick().also { settle(top) }
        fun pick(list: AbsListView, text: String) = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? TreeItem)?.key ?: list.adapter.getItem(it).toString() == text }
            .let { list.performItemClick(list.adapter.getView(it, null, list), it, it.toLong()) }.also { settle(top) }
        tap(R.id.search_used_apart)
        tap(R.id.search_style_area)
        pick(top.findViewById(R.id.city_list_view), "渋谷区")
        tap(R.id.city_conditions_button)
        top.findViewById<ViewGroup>(R.id.conditions_rows).getChildAt(2).performClick() // 間取り
        settle(top)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        pick(dialog.listView, "1LDK")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        tap(R.id.conditions_search_button)
        val list = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (list()?.loadedCount ?: 0) > 0 }
        screenshot(top, "used_flat_1ldk_list")
        val flats = api.server.data.estates.filter { it.bk == EstateType.USED_APARTMENT.code && it.city.code == "13113" && it.layout == "1LDK" }
        assertEquals(flats.map { it.id }, list()!!.adapter!!.items.mapNotNull { it.crossId }.distinct()) // a PR row leads with a listed flat
        openDrawerItem(top, "item_history")
        fun sub() = top.findViewById<TextView>(R.id.text_view_condition_sub)?.text?.toString()
        settle(top) { sub() != null }
        screenshot(top, "used_flat_1ldk_history")
        assertEquals("1LDK", sub()!!.substringBefore("、")) // then the used kinds' 賃貸中の物件を含まない
    }

    /** The kind's colour reads both ways: the last search's kind label in it on white, the kind's tile in it under black text. */
    @Test
    fun kindColourIsReadableAsTextAndAsTile() {
        val top = start()
        AppPrefs.setLastSelectPrefecture(top, "13,東京都")
        searchShinjukuAndShibuya(top, 0)
        screenshot(top, "home_kind_colours")
        val label = top.findViewById<TextView>(R.id.top_lastsearch_condition_textview).text as Spanned
        val kind = label.getSpans(0, 1, ForegroundColorSpan::class.java).single().foregroundColor
        assertTrue(ColorUtils.calculateContrast(kind, Color.WHITE) >= 4.5)
        val tile = top.findViewById<View>(R.id.search_rental)
        val name = tile.findViewById<TextView>(R.id.top_parts_textView).currentTextColor
        assertTrue(ColorUtils.calculateContrast(name, (tile.findViewById<View>(R.id.top_parts_layout).background as ColorDrawable).color) >= 4.5)
    }

    /** On this small screen every home tile's texts show whole once scrolled to, before and after a search (which gives the last-search tile its count). */
    @Test
    fun homeTilesShowWholeBeforeAndAfterASearch() {
        val top = start()
        AppPrefs.setLastSelectPrefecture(top, "13,東京都")
        val tiles = listOf(R.id.search_new_apart, R.id.search_used_apart, R.id.search_rental, R.id.search_new_house,
            R.id.search_used_house, R.id.land, R.id.order_house, R.id.sell, R.id.knowledge_chiebukuro)
        /** The texts that a tile shows and that lack room: squeezed below their lines' height, or cut off where they stand once scrolled to. */
        fun cut(shot: String): List<String> {
            val texts = tiles.flatMap { t -> listOf(R.id.top_type, R.id.top_parts_textView, R.id.top_parts_count).map { top.findViewById<View>(t).findViewById<TextView>(it) } }
                .filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }
            val cut = texts.filter { v ->
                v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
                val shown = Rect()
                !v.getGlobalVisibleRect(shown) || shown.height() < v.height || v.layout.height > v.height - v.totalPaddingTop - v.totalPaddingBottom
            }.map { it.text.toString() }
            screenshot(top, shot)
            return cut
        }
        assertEquals(listOf<String>(), cut("home_tiles"))
        searchShinjukuAndShibuya(top, 0)
        val count = top.findViewById<View>(R.id.order_house).findViewById<TextView>(R.id.top_parts_count).text.toString()
        assertTrue(count, count.endsWith("件"))
        assertEquals(listOf<String>(), cut("home_tiles_last_search"))
    }

    /** Views the rental [id] (its detail, from a deep link), then opens the 閲覧履歴 tab. */
    private fun openRecentTabAfterViewing(id: String): TopActivity {
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://rent/detail?bid=$id")))
        settle(top) { top.findViewById<TextView>(R.id.details_estate_name)?.text?.isNotEmpty() == true }
        openDrawerItem(top, "item_history")
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 1
        return top
    }

    /** A rental viewed once is listed in the 閲覧履歴 tab; the row's AI report banner opens the AI report. */
    @Test
    fun viewedRentalIsListedAndItsBannerOpensTheAiReport() {
        val estate = api.server.data.estates.first { it.bk == EstateType.RENTAL.code }
        val top = openRecentTabAfterViewing(estate.id)
        fun banner() = top.findViewById<View>(R.id.ai_report_small_banner)
        settle(top) { banner()?.visibility == View.VISIBLE }
        screenshot(top, "recent_view")
        assertEquals(1, top.findViewById<ListView>(R.id.estate_list)?.adapter?.count)
        // the row is the viewed rental, matched with the server's answer by its property id
        assertEquals(estate.name, top.findViewById<TextView>(R.id.nameTextView).text.toString())
        // its transport line is the rental's access (line, station, walk)
        assertEquals(estate.transportLabel, top.findViewById<TextView>(R.id.transportTextView).text.toString())
        // its costs as the rental's detail answer gives them (its deposit and key money, management fee)
        assertEquals("敷金 : ${estate.depositLabel}　礼金 : ${estate.keyMoneyLabel}　管理費等 : " + "%,d円".format(estate.price / 20), top.findViewById<TextView>(R.id.estate_info_value2).text.toString())
        // its area, layout, floor and age (built month) as the rental's detail answer gives them
        val built = "${estate.built.take(4)}年${estate.built.drop(4).toInt()}月"
        assertEquals("${estate.areaLabel}　${estate.layout}　${estate.floor}階　築${estate.years}年 ($built)", top.findViewById<TextView>(R.id.estate_info_value1).text.toString())

        banner().performClick()
        fun title() = top.findViewById<TextView>(R.id.room_layout_title_text)?.text?.toString() ?: ""
        settle(top) { title().isNotEmpty() }
        screenshot(top, "ai_report_from_history")
        assertTrue(title(), title().startsWith(estate.station.name))
    }

    /** A used flat viewed once is listed in the 閲覧履歴 tab with its area, layout and floor. */
    @Test
    fun viewedUsedFlatIsListedWithItsFloor() {
        val estate = api.server.data.estates.first { it.id == "u00037" }
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://usedmansion/detail?bid=${estate.id}")))
        settle(top) { top.findViewById<TextView>(R.id.details_estate_name)?.text?.isNotEmpty() == true }
        openDrawerItem(top, "item_history")
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 1
        fun info() = top.findViewById<TextView>(R.id.estate_info_value1)?.text?.toString()
        settle(top) { info()?.isNotEmpty() == true }
        screenshot(top, "recent_view_used_flat")
        assertEquals("${estate.areaLabel}　${estate.layout}　${estate.floor}階", info())
    }

    /** A rental viewed from a result list's room row is listed under its building's name in the 閲覧履歴 tab. */
    @Test
    fun rentalViewedFromARoomRowIsListedByName() {
        val top = start()
        AppPrefs.setLastSelectPrefecture(top, "13,東京都")
        searchShinjukuAndShibuya(top, 0, stay = true)
        val result = { top.supportFragmentManager.findFragmentById(R.id.container) }
        settle(top) { ((result() as? EstateListFragment)?.loadedCount ?: 0) > 0 }
        val list = result() as EstateListFragment
        val row = list.adapter!!.getView(list.adapter!!.items.indexOfFirst { it.items.isNotEmpty() }, null, list.listView!!)
        row.findViewById<ViewGroup>(R.id.group_price).getChildAt(0).performClick()
        settle(top) { (result() as? RentalDetailFragment)?.loadedEstate != null }
        val room = api.server.data.estates.first { it.id == (result() as RentalDetailFragment).estateBid }
        openDrawerItem(top, "item_history")
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 1
        fun name() = top.findViewById<TextView>(R.id.nameTextView)?.text?.toString()
        settle(top) { name() == room.name }
        screenshot(top, "recent_view_room_row")
        assertEquals(1, top.findViewById<ListView>(R.id.estate_list).adapter.count)
        assertEquals(room.name, name())
    }

    /** With a viewed rental in the 閲覧履歴 tab, the toolbar offers 全削除, which empties the tab once confirmed. */
    @Test
    fun recentViewTabOffersDeleteAll() {
        val estate = api.server.data.estates.first { it.bk == EstateType.RENTAL.code }
        val top = openRecentTabAfterViewing(estate.id)
        fun deleteAll(v: View = top.window.decorView): View? =
            if (v.isShown && v is TextView && v.text.toString() == "全削除") v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { deleteAll(g.getChildAt(it)) } }
        settle(top) { deleteAll() != null }
        deleteAll()!!.performClick()
        settle(top)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(top)
        assertEquals(0, (top.application as IntentManager).realEstateManager!!.recentListingStore.count())
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.nothing).visibility)
    }
}
