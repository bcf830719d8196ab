package jp.co.weltalin.android.realestate.views

import app.util2.AppPrefs
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.EstateType
import app.endpoints.SearchItemType
import app.endpoints.SearchKindType
import app.estate.ui.EstateReportDraft
import app.estate.ui.ListItemInfo
import app.estate.ui.TreeItem
import app.listing2.Location2
import app.search5.PresetConditionManager
import app.telvavia.SortOrderDialog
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

/**
 * Through the app: a home tile (rent) opens the search-style screen for the prefecture, and each
 * search style (area with towns, line/station, commute time, keyword, detailed conditions) reaches the
 * result list with its condition, against the local API server's data set.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SearchFlowJobTest {
    @get:Rule val api = LocalApiRule()

    private lateinit var top: TopActivity
    private val im get() = top.applicationContext as IntentManager
    private fun screen() = top.supportFragmentManager.findFragmentById(R.id.container)

    private fun tap(id: Int) {
        top.findViewById<View>(id).performClick()
        settle(top)
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun tapRow(list: AbsListView, match: (Any?) -> Boolean) {
        val a = list.adapter
        val pos = (0 until a.count).first { match(a.getItem(it)) }
        list.performItemClick(a.getView(pos, null, list), pos, a.getItemId(pos))
        settle(top)
    }

    /** Starts the app and taps the rent tile (or [tile]): the search-style screen of the last prefecture ([pref], 東京都 unless told). */
    private fun startRentSearch(pref: String = "13,東京都", tile: Int = R.id.search_rental) {
        top = start()
        AppPrefs.setLastSelectPrefecture(top, pref)
        tap(tile)
        assertTrue(screen() is SearchStyleSelectFragment)
    }

    /** The rent station screen of [pref] with [line] opened. */
    private fun openLine(pref: String, line: String): ExpandableListView {
        startRentSearch(pref)
        tap(R.id.search_style_station)
        val lines = top.findViewById<ExpandableListView>(R.id.list_item_station_select_expand_arrow)
        tapRow(lines) { (it as? TreeItem)?.key == line }
        return lines
    }

    /** Area search: 新宿区 checked, then the detailed conditions. */
    private fun openConditionsOfShinjuku() {
        startRentSearch()
        tap(R.id.search_style_area)
        tapRow(top.findViewById<ListView>(R.id.city_list_view)) { (it as? TreeItem)?.key == "新宿区" }
        tap(R.id.city_conditions_button)
        assertTrue(screen() is ConditionsFragment)
    }

    private fun assertListOpened(kind: SearchKindType) {
        assertTrue(screen() is EstateListFragment)
        assertEquals(kind.code, im.searchKind?.code)
    }

    /** The prefecture change lists the prefectures with their counts; the one picked is searched. */
    @Test
    fun prefectureChoiceShowsItsCount() {
        startRentSearch()
        assertEquals("14件", top.findViewById<TextView>(R.id.search_style_prefecture_count).text.toString())
        tap(R.id.search_style_prefecture_change)
        screenshot(top, "prefectures")
        val rows = views(top.findViewById(R.id.container)).filter { (it.tag as? ListItemInfo)?.count == 1 }
        assertEquals(listOf("大阪府 11", "神奈川県 11", "東京都 14"),
            rows.map { it.findViewById<TextView>(R.id.prefecturesItemListView).text.toString() })
        rows.first { (it.tag as ListItemInfo).subtitle == "14" }.performClick()
        settle(top)
        assertTrue(screen() is SearchStyleSelectFragment)
        assertEquals("神奈川県", top.findViewById<TextView>(R.id.search_style_prefecture_name).text.toString())
        assertEquals("11件", top.findViewById<TextView>(R.id.search_style_prefecture_count).text.toString())
    }

    /** A city, then one of its towns on the town screen, then the list. */
    @Test
    fun areaSearchWithTownReachesList() {
        openConditionsOfShinjuku()
        tap(R.id.conditions_oaza_button)
        assertTrue(screen() is OazaSelectFragment)
        val towns = top.findViewById<RecyclerView>(R.id.recycler_view_oaza)
        settle(top) { towns.childCount == 4 }
        assertEquals(4, towns.adapter!!.itemCount) // 新宿区 and its three towns
        towns.getChildAt(1).performClick()
        tap(R.id.buttonOk)
        screenshot(top, "conditions")
        assertEquals("町名で絞り込む（1件選択中）", top.findViewById<TextView>(R.id.conditions_oaza_button).text.toString())
        tap(R.id.conditions_search_button)
        assertListOpened(SearchKindType.SEARCH_AREA)
        assertEquals(listOf("13104"), im.cities!!.map { it.code })
        assertEquals(listOf("13104001"), im.areaList!!.map { it.governmentCode })
    }

    /** Land in 川崎市中原区 (神奈川県) lists the ward's plots, as many as the data set has, each row with its land area. */
    @Test
    fun landAreaSearchListsTheWardsPlots() {
        top = start()
        AppPrefs.setLastSelectPrefecture(top, "14,神奈川県")
        tap(R.id.land)
        tap(R.id.search_style_area)
        tapRow(top.findViewById<ListView>(R.id.city_list_view)) { (it as? TreeItem)?.key == "川崎市中原区" }
        tap(R.id.city_search_button)
        val list = screen() as EstateListFragment
        val plots = api.server.data.estates.filter { it.bk == EstateType.LAND.code && it.city.code == "14133" }
        settle(top) { list.loadedCount >= plots.size } // the main list comes after the PR and comment answers
        screenshot(top, "land")
        assertEquals(plots.size, list.loadedCount)
        assertTrue(list.adapter!!.items.any { it.estateName == plots.first().name })
        val rows = list.adapter!!.items.withIndex().filter { it.value.crossId != null } // not the notice row
        assertTrue(rows.isNotEmpty())
        for ((i, item) in rows) assertEquals("土地：" + plots.first { it.id == item.crossId }.areaLabel,
            list.adapter!!.getView(i, null, list.listView).findViewById<TextView>(R.id.roomInfoTextView1).text.toString())
    }

    /** A line opens with its stations; a checked station is searched. */
    @Test
    fun stationSearchReachesList() {
        val lines = openLine("13,東京都", "JR山手線")
        screenshot(top, "stations")
        assertEquals(6, lines.expandableListAdapter.getChildrenCount(1))
        tapRow(lines) { (it as? TreeItem)?.text == "新宿" }
        tap(R.id.station_search_button)
        assertListOpened(SearchKindType.SEARCH_STATION)
        assertEquals(listOf("1001/100104/新宿"), im.lineStations!!.map { "${it.line?.code}/${it.station?.code}/${it.station?.name}" })
    }

    /** On 神奈川県's station screen, a line's stations in 東京都 are one row named with that prefecture. */
    @Test
    fun stationScreenNamesOtherPrefecturesStations() {
        val lines = openLine("14,神奈川県", "JR京浜東北線")
        screenshot(top, "stations_kanagawa")
        val a = lines.expandableListAdapter
        val g = (0 until a.groupCount).first { (a.getGroup(it) as TreeItem).key == "JR京浜東北線" }
        val rows = (0 until a.getChildrenCount(g)).map { a.getChildView(g, it, false, null, lines).findViewById<TextView>(R.id.item_text_view).text.toString() }
        assertEquals(listOf("東京（東京都）", "川崎", "横浜", "関内"), rows)
    }

    /** A station from the suggestions and a commute time are searched. */
    @Test
    fun commuteSearchReachesList() {
        startRentSearch()
        tap(R.id.search_style_commute)
        tap(R.id.train_name)
        top.findViewById<EditText>(R.id.edittext).setText("新宿")
        settle(top)
        tapRow(top.findViewById<ListView>(android.R.id.list)) { (it as? EstateReportDraft)?.label == "新宿" }
        assertTrue(screen() is CommutingTimeFragment)
        tap(R.id.timeTextView)
        val times = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.single_radios)
        (times.getChildAt(2) as RadioButton).performClick()
        settle(top)
        screenshot(top, "commute")
        assertEquals("20〜30分", top.findViewById<TextView>(R.id.timeTextView).text.toString())
        tap(R.id.buttonSearch)
        assertListOpened(SearchKindType.SEARCH_COMMUTE)
        assertEquals("100104 新宿 20-30", im.commutingTime!!.let { "${it.stCmt} ${it.stName} ${it.cmtFrom}-${it.cmtTo}" })
        // back on the search styles, the commute screen opens again on the station and time searched last
        repeat(4) { if (screen() !is SearchStyleSelectFragment) { top.onBackPressedDispatcher.onBackPressed(); settle(top) } }
        tap(R.id.search_style_commute)
        val again = screen()!!.requireView()
        assertEquals("新宿 20〜30分", again.findViewById<TextView>(R.id.train_name).text.toString() + " " +
            again.findViewById<TextView>(R.id.timeTextView).text.toString())
    }

    /** Typing suggests the matching station with its count; the keyword itself is searched. */
    @Test
    fun keywordSearchSuggestsAndReachesList() {
        startRentSearch()
        tap(R.id.search_style_keyword)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.keyword_search_edit).setText("新宿")
        settle(top)
        val suggestions = dialog.findViewById<ListView>(R.id.keyword_suggest_list).adapter
        val station = (0 until suggestions.count).map { suggestions.getItem(it) as Location2 }.first { it.model == SearchItemType.ITEM_STATION }
        assertEquals("新宿 4", "${station.third} ${station.count}")
        dialog.findViewById<View>(R.id.keyword_search_button).performClick()
        settle(top)
        assertListOpened(SearchKindType.SEARCH_KEYWORD)
        assertEquals("新宿", im.keyword)
    }

    /**
     * Used flats in 神奈川県, 横浜市中区 searched and kept; typing 横浜: the keyword row and the kept
     * keyword's history row each give as many as their search lists.
     */
    @Test
    fun keywordRowCountsWhatItFinds() {
        startRentSearch("14,神奈川県", R.id.search_used_apart)
        tap(R.id.search_style_keyword)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.keyword_search_edit).setText("横浜市中区")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.keyword_search_button).performClick()
        settle(top) { ((screen() as? EstateListFragment)?.loadedCount ?: 0) > 0 }
        val kept = (screen() as EstateListFragment).loadedCount
        top.onBackPressedDispatcher.onBackPressed()
        settle(top)
        tap(R.id.search_style_keyword)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.keyword_search_edit).setText("横浜")
        val list = dialog.findViewById<ListView>(R.id.keyword_suggest_list)
        val rows = { (0 until list.adapter.count).filter { (list.adapter.getItem(it) as Location2).model == SearchItemType.ITEM_KEYWORD } }
        settle(top) { rows().size == 2 && rows().all { (list.adapter.getItem(it) as Location2).count > 0 } }
        screenshot(dialog.window!!.decorView, "keyword_count")
        assertEquals("$kept 件", list.adapter.getView(rows()[1], null, list).findViewById<TextView>(R.id.list_type_item_count_text).text.toString())
        val count = list.adapter.getView(rows()[0], null, list).findViewById<TextView>(R.id.list_type_item_count_text).text.toString()
        list.adapter.getView(rows()[0], null, list).performClick()
        settle(top) { ((screen() as? EstateListFragment)?.loadedCount ?: 0) > 0 }
        assertEquals("${(screen() as EstateListFragment).loadedCount} 件", count)
    }

    /** A detailed condition chosen in its dialog is shown on its row and kept for the list. */
    @Test
    fun detailedConditionReachesList() {
        openConditionsOfShinjuku()
        val rows = top.findViewById<ViewGroup>(R.id.conditions_rows)
        rows.getChildAt(0).performClick() // 賃料（下限）
        settle(top)
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        choices.performItemClick(choices.adapter.getView(3, null, choices), 3, 3)
        settle(top)
        screenshot(top, "conditions")
        assertEquals("3万円", rows.getChildAt(0).findViewById<TextView>(R.id.values).text.toString())
        tap(R.id.conditions_search_button)
        assertListOpened(SearchKindType.SEARCH_AREA)
        assertEquals("30000", im.otherCriteria!!.rentFrom)
    }

    /** A used-house search of 千代田区 with 土地面積 100㎡ or more lists the houses by their land area, not their building area. */
    @Test
    fun usedHouseLandAreaBoundReadsTheLandArea() {
        startRentSearch(tile = R.id.search_used_house)
        tap(R.id.search_style_area)
        tapRow(top.findViewById<ListView>(R.id.city_list_view)) { (it as? TreeItem)?.key == "千代田区" }
        tap(R.id.city_conditions_button)
        top.findViewById<ViewGroup>(R.id.conditions_rows).getChildAt(3).performClick() // 土地面積（下限）
        settle(top)
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        choices.performItemClick(choices.adapter.getView(2, null, choices), 2, 2) // 100㎡
        settle(top)
        tap(R.id.conditions_search_button)
        val houses = api.server.data.estates.filter { it.bk == EstateType.USED_HOUSE.code && it.city.code == "13101" }
        assertTrue(houses.any { it.area >= 100 && it.land < 100 }) // a house whose building area alone reaches the bound
        val list = screen() as EstateListFragment
        settle(top) { list.loadedCount >= houses.count { it.land >= 100 } }
        screenshot(top, "used_house_land_area_100")
        assertEquals(houses.filter { it.land >= 100 }.map { it.id }.sorted(), list.adapter!!.items.filter { !it.isPendingState }.mapNotNull { it.crossId }.sorted()) // not the PR rows
    }

    /** The list's sort dialog reloads the list from the server in the order picked (賃料が安い順). */
    @Test
    fun sortFromListReloadsSorted() {
        openConditionsOfShinjuku()
        tap(R.id.conditions_search_button)
        val list = screen() as EstateListFragment
        tap(R.id.sort)
        val dialog = (top.supportFragmentManager.findFragmentByTag("my_dialog") as SortOrderDialog).dialog!!
        val choices = views(dialog.window!!.decorView).filterIsInstance<ListView>().first()
        choices.performItemClick(choices.adapter.getView(1, null, choices), 1, 1)
        settle(top)
        screenshot(top, "sorted")
        assertEquals("賃料安", top.findViewById<TextView>(R.id.sortText).text.toString())
        // The buildings by their cheapest room, 69000, 109000 and 145000円 (おすすめ順 gives S100025, S100012, S100015).
        assertEquals(listOf("S100015", "S100012", "S100025"), list.adapter!!.items.mapNotNull { it.structureId })
        // the first row shows its building name (read from the row the adapter makes: a notice banner may push it off screen)
        val rows = (0 until list.adapter!!.count).map { list.adapter!!.getView(it, null, list.listView) }
        assertEquals("四谷パーク東", rows.firstNotNullOf { it.findViewById<TextView>(R.id.nameTextView) }.text.toString())
    }

    /** Presets: for rent, the cc codes (co, pv, in) of a preset go to cc, the rest to the condition codes. */
    @Test
    fun presetSplitsCcCodesForRentOnly() {
        val preset = PresetConditionManager.Condition(EstateType.RENTAL, "", mapOf("po" to """["co","a1","in",""]"""), emptyMap(), null)
        assertEquals(listOf("a1"), PresetConditionManager.getConditionCodes(preset, EstateType.RENTAL.code))
        assertEquals(listOf("co", "in"), PresetConditionManager.getCcCodes(preset, EstateType.RENTAL.code))
        assertEquals(listOf("co", "a1", "in"), PresetConditionManager.getConditionCodes(preset, EstateType.USED_APARTMENT.code))
        assertEquals(emptyList<String>(), PresetConditionManager.getCcCodes(preset, EstateType.USED_APARTMENT.code))
    }

    /** Back on a rental list that found nothing from its highest lower rent, the offer of used flats carries no lower price when no listed price matches that rent. */
    @Test
    fun rentalLowerRentOffersFlatsWithoutPriceText() {
        openConditionsOfShinjuku()
        top.findViewById<ViewGroup>(R.id.conditions_rows).getChildAt(0).performClick() // 賃料（下限）
        settle(top)
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val last = choices.adapter.count - 1
        choices.performItemClick(choices.adapter.getView(last, null, choices), last, last.toLong())
        settle(top)
        tap(R.id.conditions_search_button)
        assertTrue(screen() is EstateListFragment)
        openDrawerItem(top, "item_information")
        top.onBackPressedDispatcher.onBackPressed()
        settle(top) { top.findViewById<View>(R.id.estate_list_regional_migration)?.visibility == View.VISIBLE }
        tap(R.id.estate_list_regional_migration_kind_button)
        assertEquals("", im.otherCriteria!!.pFrom)
    }
}
