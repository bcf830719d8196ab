package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.camera.MarkerHelper
import app.estate.ui.ListItemInfo
import app.estate.ui.LocationEntry
import app.estate.ui.PropertyItem
import app.estate.ui.TreeItem
import app.estate.ui2.CompareEstateDialog
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.listing2.PropertyListing
import app.listing2.SearchCondition
import app.search4.PropertyCodes
import app.util2.AppPrefs
import app.util2.FileUtils
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import jp.co.weltalin.android.realestate.AppStart.cardOpensDetail
import jp.co.weltalin.android.realestate.AppStart.fingerTap
import jp.co.weltalin.android.realestate.AppStart.roomRow
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.AppStart.tapPin
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Through the app: the search condition as the area search screen leaves it (rentals in
 * 千代田区 and 中央区), then the side menu's search entry (TopActivity.openSearchFromMenu) opens the
 * result list, or the map when map search is the default; the home button opens the cross map.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ResultListJobTest {
    @get:Rule val api = LocalApiRule()

    private fun startWithRentalSearch(pref: String = "13", cities: List<String> = listOf("13101", "13102"), kind: EstateCategory = EstateCategory.RENTAL): TopActivity {
        val top = start()
        val im = top.applicationContext as IntentManager
        im.articleKind = ArticleKind().apply { code = kind.type; name = kind.textLabel }
        im.prefecture = Prefecture(pref, if (pref == "27") "大阪府" else "東京都")
        im.cities = cities.map { c -> Cities().apply { code = c } }.toMutableList()
        im.searchKind = SearchKindType.SEARCH_AREA.searchKind
        return top
    }

    private fun inToolbar(view: View) = generateSequence(view.parent) { it.parent }.any { (it as? View)?.id == R.id.toolbar }

    private fun withText(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { withText(g.getChildAt(it), text) } }

    /** The list of [kind] in [city] once its PR rows are in, with every row's view. */
    private fun prList(pref: String, city: String, kind: EstateCategory): Pair<EstateListFragment, List<View>> {
        val top = startWithRentalSearch(pref, listOf(city), kind)
        top.openSearchFromMenu()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { shown()?.adapter?.items?.any { it.isPendingState } == true }
        screenshot(top, "result_list_" + kind.name.lowercase())
        val list = shown()!!
        return list to (0 until list.adapter!!.count).map { list.adapter!!.getView(it, null, list.listView) }
    }

    /** Within the period of the new-apartment campaign (the file the version API leaves), a new-apartment result list takes the campaign as running. */
    @Test
    fun newApartmentListSeesTheRunningCampaign() {
        val top = startWithRentalSearch("13", listOf("13101"), EstateCategory.NEW_APARTMENT)
        FileUtils.writeTextFile(top, "campaign_newman_visit.txt", "true,,,,2000/01/01 00:00:00,2099/12/31 23:59:59")
        top.openSearchFromMenu()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { shown() != null }
        assertTrue(shown()!!.isBusy())
    }

    /** A company's map preview (mode 6, as the detail's company address opens it) hides the landmark button and is titled お問い合わせ先; Back gives the screen before its own title. */
    @Test
    fun companyMapPreviewHidesLandmarksAndKeepsTitles() {
        val top = start()
        val before = top.title.toString()
        val map = EstateMapFragment().apply { setMapParams(PropertyListing(), "35.6812", "139.7671", "ローカル不動産", "7", true, PageScreen.MAP_COMPANY_PREVIEW, false) }
        top.getPendingFragmentManager().commitTransaction(top.supportFragmentManager.beginTransaction().replace(R.id.container, map).addToBackStack(null))
        settle(top) { map.isResumed }
        assertEquals(View.GONE, map.rootView!!.findViewById<View>(R.id.nearLandMarkButtonArea).visibility)
        assertEquals("お問い合わせ先", top.title.toString())
        top.onBackPressedDispatcher.onBackPressed()
        settle(top)
        assertEquals(before, top.title.toString())
    }

    /** The list shows the server's rentals of the two wards, one listing per building. */
    @Test
    fun resultListShowsServerRowsForCondition() {
        val top = startWithRentalSearch()
        top.openSearchFromMenu()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (shown()?.loadedCount ?: 0) > 0 }
        val list = shown()!!
        val buildings = api.server.data.estates.filter { it.bk == "7" && it.city.code in setOf("13101", "13102") }.map { it.building }.toSet()
        assertEquals(buildings.size, list.loadedCount)
        assertTrue(list.adapter!!.items.size > buildings.size)
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.group_contents).visibility)
    }

    /** Rentals of every prefecture (more than a page of 15); scrolled to its end, the list loads the rest. */
    @Test
    fun resultListLoadsNextPageOnScroll() {
        val top = startWithRentalSearch("", emptyList())
        top.openSearchFromMenu()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (shown()?.loadedCount ?: 0) > 0 }
        val list = shown()!!
        assertEquals(15, list.loadedCount)
        list.listView!!.setSelection(list.adapter!!.count - 1)
        settle(top) { list.loadedCount > 15 }
        screenshot(top, "result_list_page2")
        assertEquals(api.server.data.estates.filter { it.bk == "7" }.map { it.building }.toSet().size, list.loadedCount)
    }

    /** Rentals of 大阪市北区 with the layout 2LDK (the app's rl_dtl code 7) list 梅田ハイツII's 2LDK room alone. */
    @Test
    fun resultListFiltersByLayout() {
        val top = startWithRentalSearch("27", listOf("27127"))
        (top.applicationContext as IntentManager).otherCriteria = OtherCriteria().apply { rl = mutableListOf("7") }
        top.openSearchFromMenu()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (shown()?.loadedCount ?: 0) > 0 }
        assertEquals(1, shown()!!.loadedCount)
        assertTrue(shown()!!.adapter!!.items.any { it.headline == api.server.data.estates.first { e -> e.id == "p00018" }.name })
    }

    /**
     * The PR rows leading the used flats of 大阪市北区 are flats of 大阪市北区, each shown once: one room line with
     * its area; a flat's row gives its photo count (under its photos too) and its built month as the rental rows write it (築N年 (1987年6月)).
     */
    @Test
    fun resultListPrRowsFollowPlace() {
        val (list, rows) = prList("27", "27127", EstateCategory.USED_APARTMENT)
        val pr = list.adapter!!.items.indices.filter { list.adapter!!.items[it].isPendingState }
        assertTrue(pr.isNotEmpty())
        for (i in pr) {
            val flat = api.server.data.estates.first { it.id == list.adapter!!.items[i].crossId }
            assertEquals("27127", flat.city.code)
            val rooms = rows[i].findViewById<ViewGroup>(R.id.group_price)
            assertEquals(1, rooms.childCount)
            assertEquals("専有面積：" + flat.areaLabel, rooms.getChildAt(0).findViewById<TextView>(R.id.monopolyTextView).text.toString())
        }
        val item = list.adapter!!.items.first { !it.isPendingState && it.crossId != null } // the first is the notice row
        val flat = api.server.data.estates.first { it.id == item.crossId }
        val row = list.adapter!!.getView(list.adapter!!.items.indexOf(item), null, list.listView!!)
        assertEquals("写真${flat.imageCount}枚", row.findViewById<TextView>(R.id.imageCountTextView).text.toString())
        assertEquals("1/${flat.imageCount}", row.findViewById<TextView>(R.id.list_pager_count).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.yearsTextView).text.endsWith("(${flat.built.take(4)}年${flat.built.drop(4).toInt()}月)"))
        // Back from the flat's detail: the same rows (the PR rows once, the footer last), with no page loaded again
        val top = list.activity as TopActivity
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) }
        list.listView!!.setSelection(list.adapter!!.count - 1)
        settle(top) { list.adapter!!.items.last().footerItem }
        val before = list.adapter!!.items.toList()
        assertTrue(before.last().footerItem)
        row.findViewById<ViewGroup>(R.id.group_price).getChildAt(0).findViewById<View>(R.id.group_text).performClick()
        settle(top) { shown() is EstateDetailFragment4 }
        assertTrue(shown() is EstateDetailFragment4)
        top.onBackPressedDispatcher.onBackPressed()
        settle(top)
        screenshot(top, "result_list_used_flat_back")
        assertTrue(shown() === list)
        // sortEstates puts a new footer row in place of the old one
        assertEquals(before.dropLast(1), list.adapter!!.items.dropLast(1))
        assertTrue(list.adapter!!.items.last().footerItem)
    }

    /** A used flat's room line gives its price and its 坪単価: the price over the area in tsubo (3.305785㎡), in 万円. */
    @Test
    fun usedFlatRoomLineGivesPricePerTsubo() {
        val (list, rows) = prList("27", "27127", EstateCategory.USED_APARTMENT)
        val i = list.adapter!!.items.indexOfFirst { !it.isPendingState && it.crossId != null }
        val flat = api.server.data.estates.first { it.id == list.adapter!!.items[i].crossId }
        rows[i].measure(View.MeasureSpec.makeMeasureSpec(list.listView!!.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        rows[i].layout(0, 0, rows[i].measuredWidth, rows[i].measuredHeight)
        screenshot(rows[i], "used_flat_row_tsubo")
        val room = rows[i].findViewById<ViewGroup>(R.id.group_price).getChildAt(0)
        assertEquals(flat.priceLabel, room.findViewById<TextView>(R.id.priceTextView).text.toString())
        assertEquals("${Math.round(flat.price / (flat.area / 3.305785) / 10000)}万円", room.findViewById<TextView>(R.id.unitPriceTsuboTextView).text.toString())
    }

    /** The used houses of 港区: the PR rows are the houses' cards, and no row is a bulk-inquiry block with nothing to tick. */
    @Test
    fun usedHousePrRowsAreCards() {
        val (list, rows) = prList("13", "13103", EstateCategory.USED_HOUSE)
        assertTrue(rows.all { it.findViewById<View>(R.id.estate_list_bulk_inquiry_btn) == null })
        val pr = list.adapter!!.items.indices.filter { list.adapter!!.items[it].isPendingState }
        assertEquals(pr.map { list.adapter!!.items[it].estateName }, pr.map { rows[it].findViewById<TextView>(R.id.nameTextView).text.toString() })
    }

    /** New flats within 20 minutes of 梅田 (commute search): each row gives its access and its minutes to 梅田. */
    @Test
    fun newFlatCommuteRowsGiveAccessAndMinutes() {
        val top = startWithRentalSearch("27", emptyList(), EstateCategory.NEW_APARTMENT)
        val im = top.applicationContext as IntentManager
        im.searchKind = SearchKindType.SEARCH_COMMUTE.searchKind
        im.commutingTime = CommutingTime().apply { stCmt = "300101"; stName = "梅田"; cmtFrom = ""; cmtTo = "20" }
        top.openSearchFromMenu()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (shown()?.loadedCount ?: 0) > 0 }
        screenshot(top, "new_flat_commute")
        val list = shown()!!
        val rows = list.adapter!!.items.filter { !it.isPendingState && it.crossId != null }.map { it.name to list.adapter!!.getView(list.adapter!!.items.indexOf(it), null, list.listView!!) }
        assertTrue(rows.isNotEmpty())
        for ((name, row) in rows) {
            val access = row.findViewById<TextView>(R.id.transportTextView1).text.toString()
            assertTrue(access, api.server.data.estates.any { it.bk == "1" && it.name == name && it.transportLabel == access })
            val minutes = Regex("梅田 (\\d+)分").matchEntire(row.findViewById<TextView>(R.id.commute_text).text)
            assertTrue(minutes!!.groupValues[1].toInt() <= 20)
        }
    }

    /** Land within 60 minutes of 梅田 (commute search): a plot whose item holds its minutes gives them on its row's commute line. */
    @Test
    fun landCommuteRowGivesMinutes() {
        val top = startWithRentalSearch("27", emptyList(), EstateCategory.LAND)
        val im = top.applicationContext as IntentManager
        im.searchKind = SearchKindType.SEARCH_COMMUTE.searchKind
        im.commutingTime = CommutingTime().apply { stCmt = "300101"; stName = "梅田"; cmtFrom = ""; cmtTo = "60" }
        top.openSearchFromMenu()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (shown()?.loadedCount ?: 0) > 0 }
        val list = shown()!!
        val i = list.adapter!!.items.indexOfFirst { !it.isPendingState && it.crossId != null }
        list.adapter!!.items[i].areaName = "15"
        val row = list.adapter!!.getView(i, null, list.listView!!)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.commute_area).visibility)
        assertEquals("梅田 15分", row.findViewById<TextView>(R.id.commute_text).text.toString())
    }

    /**
     * A rental list shows its 設定 menu as it first loads; a rental building's room row (天満コート, 大阪市北区:
     * its cheapest room comes first) opens that room's detail; the row gives the building's age and built date. Back returns to the list with its
     * rows and its 設定 menu (the display settings); the list ends with its footer, not a card, and each
     * row pages through its own building's photos, counted under the pager. 設定's カスタム表示 with 向き and 駐車場,
     * saved, shows each room's 方位 and 駐車場 from the data at once, and its rows open their rooms; もっと見る shows all
     * of 天満コート's rooms in either display; 設定 stays after each 保存; 標準表示 brings the standard room lines back.
     */
    @Test
    fun rentalRoomRowOpensThatRoomsDetail() {
        val top = startWithRentalSearch("27", listOf("27127"))
        top.openSearchFromMenu()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) }
        settle(top) { ((shown() as? EstateListFragment)?.loadedCount ?: 0) > 0 }
        val list = shown() as EstateListFragment
        assertNotNull("設定 on the list as it first shows", withText(top.findViewById(R.id.toolbar), "設定"))
        val room = api.server.data.estates.filter { it.bk == "7" && it.name == "天満コート" }.minBy { it.price }
        val row = list.adapter!!.getView(list.adapter!!.items.indexOfFirst { it.estateName == room.name }, null, list.listView!!)
        assertTrue(row.findViewById<TextView>(R.id.yearsTextView).text.matches(Regex("築\\d+年 \\(\\d{4}年\\d{1,2}月\\)")))
        row.findViewById<ViewGroup>(R.id.group_price).getChildAt(0).performClick()
        settle(top) { (shown() as? RentalDetailFragment)?.loadedEstate != null }
        assertEquals(room.id, (shown() as RentalDetailFragment).estateBid)
        assertEquals(room.name, top.findViewById<TextView>(R.id.details_estate_name).text.toString())
        val names = list.adapter!!.items.map { it.estateName }
        top.onBackPressedDispatcher.onBackPressed()
        settle(top) { ((shown() as? EstateListFragment)?.adapter?.count ?: 0) > 0 }
        val back = shown() as EstateListFragment
        val ad = back.adapter!!
        assertEquals(names, ad.items.map { it.estateName })
        assertTrue(ad.items.last().footerItem)
        assertNull(ad.getView(ad.count - 1, null, back.listView).findViewById<View>(R.id.nameTextView))
        val rows = ad.items.indices.filter { ad.items[it].items.isNotEmpty() }
        rows.forEach { ad.getView(it, null, back.listView) }
        settle(top) { rows.all { ad.items[it].tags.isNotEmpty() } }
        screenshot(top, "result_list_back")
        for (i in rows) {
            val tags = ad.items[i].tags
            assertTrue(tags.all { url -> api.server.data.estates.first { it.id == url.substringAfter("/img/").substringBefore('/') }.name == ad.items[i].estateName })
            assertEquals("1/${tags.size}", ad.getView(i, null, back.listView).findViewById<TextView>(R.id.list_pager_count).text.toString())
        }
        /** 設定, then [mode] and [ticks] in its dialog, then 保存. */
        fun save(mode: Int, vararg ticks: Int) {
            generateSequence(withText(top.findViewById(R.id.toolbar), "設定")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
            settle(top)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<View>(mode).performClick()
            ticks.forEach { dialog.findViewById<View>(it).performClick() }
            dialog.findViewById<View>(R.id.saveButton).performClick()
            settle(top)
        }
        fun roomLine(id: String) = roomRow(back, id)
        // カスタム表示 with 向き and 駐車場: each room's facing and parking from the data at once, without reopening the list
        save(R.id.custom_mode, R.id.direction_checkbox, R.id.parking_checkbox)
        // 設定 stays on the toolbar after 保存, in either display, and opens its dialog again
        save(R.id.custom_mode)
        screenshot(top, "result_list_custom_display")
        for (e in listOf("p00021", "p00029").map { id -> api.server.data.estates.first { it.id == id } }) {
            val custom = roomLine(e.id).findViewById<View>(R.id.roomInfoCustomItem)
            assertEquals(View.VISIBLE, custom.visibility)
            assertEquals(e.direction, custom.findViewById<View>(R.id.row_direction).findViewById<TextView>(R.id.item_value).text.toString())
            assertEquals(e.parking, custom.findViewById<View>(R.id.row_parking).findViewById<TextView>(R.id.item_value).text.toString())
            // its row opens that room's rental detail, with its rent and layout from the data
            roomLine(e.id).performClick()
            settle(top) { (shown() as? RentalDetailFragment)?.loadedEstate != null }
            assertEquals(e.id, (shown() as RentalDetailFragment).estateBid)
            assertEquals(e.priceLabel, top.findViewById<TextView>(R.id.estate_detail_first_price).text.toString())
            assertEquals("間取り：" + PropertyCodes.getFloorPlanTypes()[e.layoutCode], top.findViewById<TextView>(R.id.estate_detail_first_1_2).text.toString())
            top.onBackPressedDispatcher.onBackPressed()
            settle(top) { shown() === back }
        }
        // 天満コート's もっと見る: all its rooms, the count staying at theirs, in the custom then the standard display
        val court = api.server.data.estates.filter { it.bk == "7" && it.name == "天満コート" }
        fun courtItem() = back.adapter!!.items.first { it.estateName == "天満コート" }
        fun courtRow(): View = back.adapter!!.getView(back.adapter!!.items.indexOf(courtItem()), null, back.listView!!)
        fun assertAllRooms(row: View) {
            assertEquals(court.map { it.id }.toSet(), courtItem().items.map { it.brand }.toSet())
            assertEquals(court.size, shownRooms(row).size)
            assertEquals("まとめてチェック(${court.size}件)", row.findViewById<TextView>(R.id.estate_item_opener_text).text.toString())
        }
        courtRow().findViewById<View>(R.id.group_price_other_opener).performClick()
        settle(top) { courtItem().items.size == court.size }
        assertAllRooms(courtRow())
        screenshot(top, "result_list_custom_more_rooms")
        shownRooms(courtRow())[courtItem().items.indexOfFirst { it.brand == "p00001" }].performClick()
        settle(top) { (shown() as? RentalDetailFragment)?.loadedEstate != null }
        assertEquals("p00001", (shown() as RentalDetailFragment).estateBid)
        top.onBackPressedDispatcher.onBackPressed()
        settle(top) { shown() === back }
        // 標準表示: 設定 stays after its 保存 as well, and 表示切替 shows beside it
        save(R.id.default_mode)
        save(R.id.default_mode)
        assertNotNull(withText(top.findViewById(R.id.toolbar), "表示切替"))
        assertEquals(View.GONE, roomLine("p00021").findViewById<View>(R.id.roomInfoCustomItem).visibility)
        assertEquals(View.VISIBLE, roomLine("p00021").findViewById<View>(R.id.roomInfoNormalItem).visibility)
        assertAllRooms(courtRow())
    }

    /** The room lines a rental [row] shows, in its first rows then under もっと見る. */
    private fun shownRooms(row: View) = listOf(R.id.group_price, R.id.group_price_other).flatMap { id -> row.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map(g::getChildAt) } }
        .filter { generateSequence(it) { v -> v.parent as? View }.takeWhile { v -> v !== row }.all { v -> v.visibility == View.VISIBLE } }

    /** With 面積（上限） 50㎡ 天満コート's もっと見る adds its larger room too (p00021, 管理費等 as p00029's), in 標準表示 then カスタム表示, its line opening it. */
    @Test
    fun rentalMoreRoomsAddsTheRoomsBeyondTheAreaBound() {
        val top = startWithRentalSearch("27", listOf("27127"))
        (top.applicationContext as IntentManager).otherCriteria = OtherCriteria().apply { maTo = "50" }
        val court = api.server.data.estates.filter { it.bk == "7" && it.name == "天満コート" }.map { it.id }.toSet()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) }
        for (mode in listOf(R.id.default_mode, R.id.custom_mode)) {
            val before = shown()
            top.openSearchFromMenu() // the latest search again, with its bound
            settle(top) { (shown() as? EstateListFragment)?.takeIf { it !== before }?.loadedCount ?: 0 > 0 }
            val list = shown() as EstateListFragment
            if (mode == R.id.custom_mode) {
                generateSequence(withText(top.findViewById(R.id.toolbar), "設定")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
                settle(top)
                ShadowDialog.getLatestDialog().run { findViewById<View>(mode).performClick(); findViewById<View>(R.id.saveButton).performClick() }
                settle(top)
            }
            val item = list.adapter!!.items.first { it.estateName == "天満コート" }
            fun row() = list.adapter!!.getView(list.adapter!!.items.indexOf(item), null, list.listView!!)
            assertEquals(court - "p00021", item.items.map { it.brand }.toSet())
            row().findViewById<View>(R.id.group_price_other_opener).performClick()
            settle(top) { item.items.size == court.size }
            assertEquals(court, item.items.map { it.brand }.toSet())
            assertEquals(court.size, shownRooms(row()).size)
            shownRooms(row())[item.items.indexOfFirst { it.brand == "p00021" }].performClick()
            settle(top) { (shown() as? RentalDetailFragment)?.loadedEstate != null }
            assertEquals("p00021", (shown() as RentalDetailFragment).estateBid)
            top.onBackPressedDispatcher.onBackPressed()
            settle(top) { shown() === list }
        }
    }

    /**
     * The list header, tapped as a finger does: on 大阪市中央区's used flats, fully loaded, 周辺の市区町村's 吹田市 lists
     * 吹田市's; on 東急東横線 横浜 + 武蔵小杉 the line, named once, opens its stations with those two on, and 武蔵小杉 off
     * then 検索 lists 横浜's.
     */
    @Test
    fun listHeaderPicksNearCityAndLineStations() {
        val top = start()
        fun list() = top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment
        fun tap(v: View) = fingerTap(top, v)
        fun row(match: (Any?) -> Boolean) = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list).run {
            getChildAt((0 until childCount).first { match(adapter.getItem(firstVisiblePosition + it)) })
        }
        fun listsFlats(match: (localapi.Estate) -> Boolean) {
            val ids = api.server.data.estates.filter { it.bk == "4" && match(it) }.map { it.id }.toSet()
            settle(top) { list()?.adapter?.items?.mapNotNull { it.crossId }?.toSet() == ids }
            assertEquals(ids, list()!!.adapter!!.items.mapNotNull { it.crossId }.toSet())
        }
        AppPrefs.setLastSelectPrefecture(top, "27,大阪府")
        for (id in listOf(R.id.search_used_apart, R.id.search_style_area)) { top.findViewById<View>(id).performClick(); settle(top) }
        top.findViewById<ListView>(R.id.city_list_view).tapRow(top) { (it as? TreeItem)?.key == "大阪市中央区" }
        top.findViewById<View>(R.id.city_search_button).performClick()
        listsFlats { it.city.name == "大阪市中央区" }
        tap(top.findViewById(R.id.select_city_area))
        tap(row { (it as Cities).code == "27205" }) // 吹田市
        listsFlats { it.city.name == "吹田市" }
        screenshot(top, "result_list_near_city")
        assertEquals("大阪府吹田市", top.findViewById<TextView>(R.id.select_city_area_line_text).text.toString())

        while (top.supportFragmentManager.findFragmentById(R.id.container) !is SearchStyleSelectFragment) { top.onBackPressed(); settle() }
        top.findViewById<View>(R.id.search_style_prefecture_change).performClick()
        settle(top)
        withTag(top.findViewById(R.id.container)) { (it as? ListItemInfo)?.subtitle == "14" }!!.performClick()
        settle(top)
        top.findViewById<View>(R.id.search_style_station).performClick()
        settle(top)
        val lines = top.findViewById<ExpandableListView>(R.id.list_item_station_select_expand_arrow)
        lines.tapRow(top) { (it as? TreeItem)?.key == "東急東横線" }
        for (name in listOf("横浜", "武蔵小杉")) lines.tapRow(top) { (it as? TreeItem)?.text == name }
        top.findViewById<View>(R.id.station_search_button).performClick()
        listsFlats { it.station.line.name == "東急東横線" && it.station.name in setOf("横浜", "武蔵小杉") }
        screenshot(top, "result_list_line_header")
        val named = listOf(R.id.line_name, R.id.select_station_area_line_text).map { top.findViewById<TextView>(it) }.filter { it.isShown && it.height > 0 }
        assertEquals(listOf("東急東横線"), named.map { it.text.toString() })
        tap(top.findViewById(R.id.select_station_area_type_2))
        val stations = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list)
        screenshot(ShadowDialog.getLatestDialog().window!!.decorView, "result_list_line_stations")
        val shown = (0 until stations.adapter.count).map { stations.adapter.getItem(it) as TreeItem }
        assertEquals(api.server.data.stations.filter { it.line.name == "東急東横線" }.map { it.name }.toSet(), shown.map { it.text }.toSet())
        assertEquals(setOf("横浜", "武蔵小杉"), shown.filter { it.isExpanded }.map { it.text }.toSet())
        tap(row { (it as TreeItem).text == "武蔵小杉" })
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.buttonSearch))
        listsFlats { it.station.line.name == "東急東横線" && it.station.name == "横浜" }
    }

    /** With map search as the default, the same entry opens the map, which searches its visible area, and again after a pan. */
    @Test
    fun mapSearchSearchesVisibleArea() {
        val top = startWithRentalSearch()
        top.getSharedPreferences("jp.co.weltalin.android.realestate_preferences", 0).edit()
            .putBoolean(IntentManager.mapSearchDefaultKey, true).commit()
        top.openSearchFromMenu()
        settle(top)
        val map = top.supportFragmentManager.findFragmentById(R.id.container) as MapSearchFragment
        val first = HashMap(map.mapQueryParams)
        assertEquals(map.visibleBounds, first)
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)) {
            map.mapView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))
        }
        // manual search is the default: after the pan the user asks for the new area
        top.findViewById<View>(R.id.manual_load_estate_area).performClick()
        settle(top)
        assertTrue(map.mapQueryParams != first)
        assertEquals(map.visibleBounds, map.mapQueryParams)
    }

    /** [pref] chosen, the rent tile's (or [tile]'s) 地図から探す: the map once it has searched its view. */
    private fun openRentMap(pref: String, tile: Int = R.id.search_rental): Pair<TopActivity, MapSearchFragment> {
        val top = start()
        AppPrefs.setLastSelectPrefecture(top, pref)
        top.findViewById<View>(tile).performClick()
        settle(top)
        top.findViewById<View>(R.id.search_style_map).performClick()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) as? MapSearchFragment }
        settle(top) { shown()?.mapQueryParams?.isNotEmpty() == true }
        return top to shown()!!
    }

    /**
     * 大阪府 chosen, the rent tile's 地図から探す opens the map on 大阪府, searches that view and shows the search box in
     * the toolbar; this map gives no zoom bar (its code never binds one). Moved onto 天満コート, its pin's card opens
     * that room's detail.
     */
    @Test
    fun mapSearchOpensOnChosenPrefecture() {
        val (top, map) = openRentMap("27,大阪府")
        screenshot(top, "map_search")
        assertEquals(View.GONE, top.findViewById<View>(R.id.search_map_zoomBarArea).visibility)
        assertEquals(MarkerHelper.getPrefectureLocation("27"), map.mapboxMap!!.cameraState.center)
        assertEquals(map.visibleBounds, map.mapQueryParams)
        assertTrue(inToolbar(map.estateListener!!.editTextParentView))
        openCard(top, map, api.server.data.estates.first { it.id == "p00021" })
    }

    /** 関内 typed into the map's search box lists 関内駅 among the candidates; choosing it moves the map there. */
    @Test
    fun mapSearchBoxFindsStation() {
        val (top, map) = openRentMap("14,神奈川県")
        map.estateListener!!.editTextView.performClick()
        map.estateListener!!.editTextView.setText("関内")
        val list = top.findViewById<View>(R.id.other_top_overlay_area).findViewById<ListView>(android.R.id.list)
        val row = { (0 until list.adapter.count).firstOrNull { (list.adapter.getItem(it) as LocationEntry).label == "関内駅" } }
        settle(top) { row() != null }
        screenshot(top, "map_search_box_kannai")
        list.performItemClick(list.adapter.getView(row()!!, null, list), row()!!, 0)
        settle(top)
        val station = api.server.data.stations.first { it.name == "関内" }
        val center = map.mapboxMap!!.cameraState.center
        assertEquals(station.lat, center.latitude(), 1e-6)
        assertEquals(station.lon, center.longitude(), 1e-6)
    }

    /** Taps the first row of this list whose item passes [match], and lets [top] settle. */
    private fun AbsListView.tapRow(top: TopActivity, match: (Any?) -> Boolean) {
        val pos = (0 until adapter.count).first { match(adapter.getItem(it)) }
        performItemClick(adapter.getView(pos, null, this), pos, adapter.getItemId(pos))
        settle(top)
    }

    private fun withTag(v: View, match: (Any?) -> Boolean): View? = if (match(v.tag)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { withTag(g.getChildAt(it), match) } }

    /** The map's centre is the data set's point of the city or station [name]. */
    private fun assertCentredOn(map: MapSearchFragment, name: String) {
        val data = api.server.data
        val (lat, lon) = data.cities.firstOrNull { it.name == name }?.let { it.lat to it.lon } ?: data.stations.first { it.name == name }.let { it.lat to it.lon }
        val center = map.mapboxMap!!.cameraState.center
        assertEquals(lat, center.latitude(), 1e-6)
        assertEquals(lon, center.longitude(), 1e-6)
    }

    /**
     * On the used-flat map of 大阪府, the empty search box's 市区町村から探す -> 大阪府 -> 大阪市北区 closes
     * the dialog and centres the map on 北区, and 駅から探す -> 大阪府 -> 御堂筋線 -> 梅田 on 梅田.
     */
    @Test
    fun mapJumpDialogCentresOnCityAndStation() {
        val (top, map) = openRentMap("27,大阪府", R.id.search_used_apart)
        /** The jump dialog of [kind], opened from the empty search box, with 大阪府 picked. */
        fun open(kind: String): DialogFragment {
            map.estateListener!!.editTextView.performClick()
            top.findViewById<View>(R.id.other_top_overlay_area).findViewById<ListView>(android.R.id.list)
                .tapRow(top) { (it as LocationEntry).label == kind }
            val dialog = top.supportFragmentManager.findFragmentByTag("mapAreaJumpDialogFragment") as DialogFragment
            withTag(dialog.requireView()) { (it as? ListItemInfo)?.url == "大阪府" }!!.performClick()
            settle(top)
            return dialog
        }
        val cities = open("市区町村から探す")
        screenshot(cities.requireDialog().window!!.decorView, "map_jump_cities")
        cities.requireView().findViewById<ListView>(R.id.city_list_view).tapRow(top) { (it as? TreeItem)?.key == "大阪市北区" }
        assertFalse(cities.isAdded)
        assertCentredOn(map, "大阪市北区")

        val stations = open("駅から探す")
        val lines = stations.requireView().findViewById<ExpandableListView>(R.id.list_item_station_select_expand_arrow)
        // the line row's arrow opens its stations
        val line = (0 until lines.adapter.count).first { (lines.adapter.getItem(it) as? TreeItem)?.key == "大阪メトロ御堂筋線" }
        lines.adapter.getView(line, null, lines).findViewById<View>(R.id.icon_image_view_area).performClick()
        settle(top) { lines.adapter.count > line + 1 }
        screenshot(stations.requireDialog().window!!.decorView, "map_jump_stations")
        lines.tapRow(top) { (it as? TreeItem)?.text == "梅田" }
        assertFalse(stations.isAdded)
        screenshot(top, "map_jump_umeda")
        assertCentredOn(map, "梅田")
    }

    /** On the rental map of 大阪府, 駅から探す -> 大阪府 in the jump dialog, then a tap on the 大阪メトロ御堂筋線 row lists its stations under it. */
    @Test
    fun mapJumpLineRowTapListsItsStations() {
        val (top, map) = openRentMap("27,大阪府")
        map.estateListener!!.editTextView.performClick()
        top.findViewById<View>(R.id.other_top_overlay_area).findViewById<ListView>(android.R.id.list)
            .tapRow(top) { (it as LocationEntry).label == "駅から探す" }
        val dialog = top.supportFragmentManager.findFragmentByTag("mapAreaJumpDialogFragment") as DialogFragment
        withTag(dialog.requireView()) { (it as? ListItemInfo)?.url == "大阪府" }!!.performClick()
        settle(top)
        val lines = dialog.requireView().findViewById<ExpandableListView>(R.id.list_item_station_select_expand_arrow)
        val line = (0 until lines.adapter.count).first { (lines.adapter.getItem(it) as? TreeItem)?.key == "大阪メトロ御堂筋線" }
        lines.tapRow(top) { (it as? TreeItem)?.key == "大阪メトロ御堂筋線" }
        settle(top) { lines.adapter.count > line + 1 }
        assertEquals(api.server.data.stations.filter { it.line.name == "大阪メトロ御堂筋線" }.map { it.name },
            (line + 1 until lines.adapter.count).map { (lines.adapter.getItem(it) as TreeItem).text })
    }

    /** On the used-flat map moved onto 大阪市北区 (its four used flats in view), こだわり条件 with 1LDK then 検索 goes back to the map, whose pins are the area's 1LDK flats. */
    @Test
    fun mapConditionsSearchKeepsMapArea() {
        val (top, map) = openRentMap("27,大阪府", R.id.search_used_apart)
        val kita = api.server.data.cities.first { it.name == "大阪市北区" }
        map.mapboxMap!!.setCamera(CameraOptions.Builder().center(Point.fromLngLat(kita.lon, kita.lat)).zoom(13.0).build())
        top.findViewById<View>(R.id.conditions_button_area).performClick()
        settle(top)
        top.findViewById<ViewGroup>(R.id.conditions_rows).getChildAt(2).performClick() // 間取り
        settle(top)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val row = (0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it).toString() == "1LDK" }
        dialog.listView.performItemClick(dialog.listView.adapter.getView(row, null, dialog.listView), row, row.toLong())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        top.findViewById<View>(R.id.conditions_search_button).performClick()
        settle(top) { map.isResumed && map.estatePinItems.isNotEmpty() }
        screenshot(top, "map_conditions_1ldk")
        assertEquals(listOf("u00045"), map.estatePinItems.keys.toList())
    }

    /**
     * A used-flat station search of 関内 (神奈川県) and an area search of 大阪市北区, each saved from its list
     * (条件保存); on the 大阪府 map, 前回の条件 lists both, and each row centres the map on its place.
     */
    @Test
    fun lastConditionRowsCentreMap() {
        val top = start()
        fun tap(id: Int) { top.findViewById<View>(id).performClick(); settle(top) }
        fun list() = top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment
        fun saveFromList(search: Int) {
            tap(search)
            settle(top) { list()?.adapter?.items?.isNotEmpty() == true }
            tap(R.id.save)
            while (top.supportFragmentManager.findFragmentById(R.id.container) !is SearchStyleSelectFragment) { top.onBackPressed(); settle() }
        }
        AppPrefs.setLastSelectPrefecture(top, "14,神奈川県")
        tap(R.id.search_used_apart)
        tap(R.id.search_style_station)
        val lines = top.findViewById<ExpandableListView>(R.id.list_item_station_select_expand_arrow)
        lines.tapRow(top) { (it as? TreeItem)?.key == "JR京浜東北線" }
        lines.tapRow(top) { (it as? TreeItem)?.text == "関内" }
        saveFromList(R.id.station_search_button)
        tap(R.id.search_style_prefecture_change)
        withTag(top.findViewById(R.id.container)) { (it as? ListItemInfo)?.subtitle == "27" }!!.performClick()
        settle(top)
        tap(R.id.search_style_area)
        top.findViewById<ListView>(R.id.city_list_view).tapRow(top) { (it as? TreeItem)?.key == "大阪市北区" }
        saveFromList(R.id.city_search_button)
        tap(R.id.search_style_map)
        val map = top.supportFragmentManager.findFragmentById(R.id.container) as MapSearchFragment
        val last = top.findViewById<View>(R.id.last_search_Area)
        assertEquals(View.VISIBLE, last.visibility)
        /** 前回の条件, then the row whose condition passes [match]. */
        fun pick(shot: String?, match: (SearchCondition) -> Boolean) {
            last.performClick()
            settle(top)
            val rows = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list)
            shot?.let { screenshot(ShadowDialog.getLatestDialog().window!!.decorView, it) }
            rows.adapter.getView((0 until rows.adapter.count).first { match(rows.adapter.getItem(it) as SearchCondition) }, null, rows).performClick()
            settle(top)
        }
        pick("map_last_conditions") { it.cities?.firstOrNull()?.code == "27127" }
        assertCentredOn(map, "大阪市北区")
        pick(null) { it.stations?.firstOrNull()?.station?.name == "関内" }
        screenshot(top, "map_last_condition_kannai")
        assertCentredOn(map, "関内")
        // 詳細 on the 北区 row shows its conditions; キャンセル closes only the detail, 適用 does what the row tap does
        last.performClick()
        settle(top)
        val list = ShadowDialog.getLatestDialog()
        val rows = list.findViewById<ListView>(R.id.list)
        val kita = (0 until rows.adapter.count).first { (rows.adapter.getItem(it) as SearchCondition).cities?.firstOrNull()?.code == "27127" }
        fun detail() = rows.adapter.getView(kita, null, rows).findViewById<View>(R.id.condition_detail).performClick().let { settle(top); ShadowDialog.getLatestDialog() }
        var shown = detail()
        screenshot(shown.window!!.decorView, "map_last_condition_detail")
        assertNotNull(withText(shown.window!!.decorView, "エリア・駅"))
        shown.findViewById<View>(R.id.cancelButton).performClick()
        settle(top)
        assertFalse(shown.isShowing)
        assertTrue(list.isShowing)
        shown = detail()
        shown.findViewById<View>(R.id.applyButton).performClick()
        settle(top)
        assertFalse(list.isShowing)
        assertCentredOn(map, "大阪市北区")
    }

    /** The property a pin stands for: the one of its name at its place (a rental pin's id is no property id). */
    private fun estateOf(item: PropertyItem) = api.server.data.estates.firstOrNull { it.name == item.headline && it.lat == item.latitudeText?.toDouble() && it.lon == item.sellerMemo?.toDouble() }

    /**
     * Moves [map] onto [e], searches there and taps its pin: the property whose pin took the tap (one of the same place
     * may lie above) and its card, whose tap opens that property's detail, and Back the map again.
     */
    private fun openCard(top: TopActivity, map: AbstractMapFragment, e: localapi.Estate): Pair<localapi.Estate, View> {
        map.mapboxMap!!.setCamera(CameraOptions.Builder().center(Point.fromLngLat(e.lon, e.lat)).zoom(18.0).build())
        top.findViewById<View>(R.id.manual_load_estate_area).performClick()
        settle(top) { map.estatePinItems.values.any { estateOf(it) == e } }
        tapPin(top, map, map.estatePinItems.values.first { estateOf(it) == e })
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.map_pager_area).visibility)
        val tapped = estateOf(map.estatePinItems.getValue(map.selectedEstateId!!))!!
        return tapped to cardOpensDetail(top, { map }, tapped)
    }

    /**
     * 大阪府 chosen, the home screen's 地図からまとめて探す button opens the cross-type map on 大阪府 with the
     * search box in the toolbar; moved onto a land plot, a new house and a used flat, its area search shows each
     * one's pin, and a tap on the pin opens its card: the plot's land area, the house's building area, the flat's
     * name, kind, price and floor, and a room's (天満コート, 梅田ハイツII) rent, 管理費等, 敷金, 礼金, floor, area, layout and
     * build month with its age in （）; each card opens that property's detail. Its zoom bar shows, and its + zooms in.
     */
    @Test
    fun crossMapPinTapOpensCard() {
        val top = start()
        AppPrefs.setLastSelectPrefecture(top, "27,大阪府")
        top.findViewById<View>(R.id.top_menu_open_crossmap).performClick()
        settle(top)
        val map = top.supportFragmentManager.findFragmentById(R.id.container) as CrossSearchMapFragment
        assertEquals(MarkerHelper.getPrefectureLocation("27"), map.mapboxMap!!.cameraState.center)
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.search_map_zoomBarArea).visibility)
        val zoom = listOf(R.id.search_map_zoomIn, R.id.search_map_zoomOut).map { (top.findViewById<ImageView>(it).drawable as? GradientDrawable)?.color }
        assertTrue("$zoom", zoom.all { it != null } && zoom[0] != zoom[1])
        val before = map.mapboxMap!!.cameraState.zoom
        top.findViewById<View>(R.id.search_map_zoomIn).performClick()
        settle(top)
        screenshot(top, "crossmap_zoom_bar")
        assertTrue("${map.mapboxMap!!.cameraState.zoom} after $before", map.mapboxMap!!.cameraState.zoom > before)
        assertTrue(inToolbar(map.estateListener!!.editTextParentView))
        assertEquals(top.getString(PageScreen.MAP_CROSS_SEARCH.titleId), top.title.toString())
        fun openCard(e: localapi.Estate) = openCard(top, map, e)
        fun info(card: View) = card.findViewById<TextView>(R.id.list_item_building_info1).text.toString()
        val (plot, plotCard) = openCard(api.server.data.estates.first { it.bk == "6" && it.city.pref.code == "27" })
        assertEquals(EstateCategory.LAND, EstateCategory.fromKind(map.estatePinItems.getValue(plot.id).kind))
        assertEquals("土地面積：${plot.areaLabel}", info(plotCard))
        val (house, houseCard) = openCard(api.server.data.estates.first { it.bk == "2" && it.city.pref.code == "27" })
        assertEquals(house.areaLabel, info(houseCard))
        val flat = api.server.data.estates.first { it.bk == "4" }
        val (tapped, card) = openCard(flat)
        screenshot(top, "crossmap_card")
        assertEquals(flat, tapped)
        assertEquals(EstateCategory.USED_APARTMENT.textLabel, card.findViewById<TextView>(R.id.estate_kind).text.toString())
        assertEquals(flat.priceLabel, card.findViewById<TextView>(R.id.list_item_price).text.toString())
        assertTrue(info(card), info(card).startsWith("${flat.floor}階 / ${flat.areaLabel} / "))
        for (name in listOf("天満コート", "梅田ハイツII")) {
            val (room, roomCard) = openCard(api.server.data.estates.first { it.bk == "7" && it.name == name })
            screenshot(top, "crossmap_rental_card")
            assertEquals("${room.priceLabel} 管理費等${"%,d円".format(room.price / 20)}", roomCard.findViewById<TextView>(R.id.list_item_price).text.toString())
            assertEquals("敷金：${room.depositLabel}　礼金：${room.keyMoneyLabel}", info(roomCard))
            assertEquals("${room.floor}階 / ${room.areaLabel} / ${room.layout} / ${room.built.take(4)}年${room.built.drop(4).toInt()}月（${room.years}）",
                roomCard.findViewById<TextView>(R.id.list_item_building_info2).text.toString())
        }
    }

    /**
     * In 大阪市北区 a row's map button opens the rental building's map preview (first use: its tutorial);
     * the preview's room button opens the compare dialog with the building's rooms (天満コート), which it sorts by
     * area, each with its own 敷金, 礼金 and 向き.
     */
    @Test
    fun mapPreviewRoomButtonOpensCompare() {
        val top = startWithRentalSearch("27", listOf("27127"))
        top.openSearchFromMenu()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (shown()?.loadedCount ?: 0) > 0 }
        val list = shown()!!
        val rooms = api.server.data.estates.filter { it.bk == "7" && it.name == "天満コート" }
        val rows = (0 until list.adapter!!.count).map { list.adapter!!.getView(it, null, list.listView) }
        rows.first { it.findViewById<TextView>(R.id.nameTextView)?.text?.toString() == "天満コート" }.findViewById<View>(R.id.map_button).performClick()
        settle(top) { top.supportFragmentManager.findFragmentById(R.id.container) is EstateMapFragment }
        val map = top.supportFragmentManager.findFragmentById(R.id.container) as EstateMapFragment
        settle(top) { map.rootView?.findViewById<View>(R.id.button_area)?.visibility == View.VISIBLE }
        screenshot(top, "map_preview")
        // the preview centres on the row's building: its coordinates as the server sends them (CoordinatesWgs)
        val center = map.mapboxMap!!.cameraState.center
        assertTrue(center.toString(), rooms.any { Math.abs(it.lat - center.latitude()) < 1e-6 && Math.abs(it.lon - center.longitude()) < 1e-6 })
        map.rootView!!.findViewById<View>(R.id.button_detail).performClick()
        settle(top)
        val dialog = ShadowDialog.getLatestDialog() as CompareEstateDialog
        assertTrue(dialog.isShowing)
        screenshot(dialog.window!!.decorView, "map_preview_compare")
        val compared = dialog.findViewById<ListView>(R.id.list)
        assertEquals(rooms.size, compared.adapter.count - compared.headerViewsCount)
        // each row shows its room's rent
        val rents = (compared.headerViewsCount until compared.adapter.count).map { compared.adapter.getView(it, null, compared).findViewById<TextView>(R.id.priceText).text.toString() }
        assertEquals(rooms.map { it.priceLabel }.sorted(), rents.sorted())
        // its layout (the label of the server's layout code)
        fun column(id: Int) = (compared.headerViewsCount until compared.adapter.count).map { compared.adapter.getView(it, null, compared).findViewById<TextView>(id).text.toString() }
        assertEquals(rooms.map { PropertyCodes.getFloorPlanTypes()[it.layoutCode] }.sortedBy { it }, column(R.id.roomLayoutText).sorted())
        // 面積順 puts the largest room first; each row has its room's 敷金, 礼金 and 向き from the data, which differ from room to room
        dialog.findViewById<View>(R.id.sortByMonopolyAreaButton).performClick()
        val byArea = rooms.sortedByDescending { it.area }
        assertEquals(byArea.map { it.areaLabel }, column(R.id.monopolyAreaText))
        assertEquals(byArea.map { it.depositLabel }, column(R.id.securityDepositText))
        assertEquals(byArea.map { it.keyMoneyLabel }, column(R.id.keyMoneyText))
        assertEquals(byArea.map { it.direction }, column(R.id.directionText))
        assertTrue(listOf(R.id.securityDepositText, R.id.keyMoneyText, R.id.directionText).all { column(it).distinct().size > 1 })
    }

    /** A pin view drawn once for its marker and changed after gives that marker its new icon. */
    @Test
    fun changedPinViewRedrawsItsMarker() {
        val top = start()
        AppPrefs.setLastSelectPrefecture(top, "27,大阪府")
        top.findViewById<View>(R.id.top_menu_open_crossmap).performClick()
        settle(top)
        val map = top.supportFragmentManager.findFragmentById(R.id.container) as CrossSearchMapFragment
        val view = TextView(top).apply { text = "1件" }
        val marker = MarkerHelper.addViewMarker(map.mapboxMap, map.primaryPinManager, "before", view, MarkerHelper.getPrefectureLocation("27"))!!
        view.text = "12件"
        MarkerHelper.updateMarkerIcon(marker, map.mapboxMap, map.primaryPinManager, "after", view)
        assertEquals("after", marker.iconImage)
    }
}
