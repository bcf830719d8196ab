package jp.co.weltalin.android.realestate.views

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentTabHost
import app.endpoints.RowKind
import app.endpoints.SearchKindType
import app.estate.ui.PropertyItem
import app.search.Favorite
import app.util2.FavoriteHelper
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import java.net.URL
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
 * J24/J25 through the app: a favourite saved as the detail screen does is stored and sent to the favourites API
 * (local server), shown in the favourites list tab and in the compare tab, and removed again.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FavouritesJobTest {
    @get:Rule val api = LocalApiRule()

    @Test
    fun savedFavouriteIsSyncedListedComparedAndRemoved() {
        val top = start()
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        // 中古マンション u00037 (山下町タワー西) and u00051 (新丸子町コート, 11階) of the local server's data set
        val fav = Favorite().apply { crossId = "u00037"; bid = "u00037"; kind = "4"; name = "山下町タワー西" }
        val other = Favorite().apply { crossId = "u00051"; bid = "u00051"; kind = "4"; name = "新丸子町コート" }
        var synced = 0
        listOf(fav, other).forEach { FavoriteHelper.saveAndSync(top, it) { synced++ } }
        settle { synced == 2 }
        assertEquals(2, store.count())

        openDrawerItem(top, "item_favorite")
        val list = top.findViewById<ListView>(R.id.bookmark_list)
        fun rows() = (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? PropertyItem }.filter { it.rowKind == RowKind.ITEM }
        assertTrue(rows().any { it.name == "u00037" && it.price!!.isNotEmpty() })
        // ✕ on 新丸子町コート's row (its floor first in the row's line), then 削除 in the dialog
        val row = list.adapter.getView((0 until list.adapter.count).first { (list.adapter.getItem(it) as PropertyItem).name == "u00051" }, null, list)
        assertTrue(row.findViewById<TextView>(R.id.list_item_building_info1).text.startsWith("${api.server.data.estates.first { it.id == "u00051" }.floor}階 / "))
        row.findViewById<View>(R.id.estate_delete_area).performClick()
        settle(top)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_delete).performClick()
        settle(top)
        screenshot(top, "j24_fav_removed")
        assertEquals(listOf("u00037"), rows().map { it.name })
        assertEquals(listOf("u00037"), store.all.map { it.crossId })
        fun serverCount(id: String) = URL(System.getProperty("app.api.baseUrl")!!.trimEnd('/') + "/personal/v2/favorite/buildings/count?adId=$id").readText()
        assertTrue(serverCount("u00051").contains("\"count\":\"0\""))
        assertTrue(serverCount("u00037").contains("\"count\":\"1\""))

        val tabs = top.findViewById<FragmentTabHost>(android.R.id.tabhost)
        assertEquals(4, tabs.tabWidget.tabCount)
        tabs.currentTab = 2
        settle { (top.findViewById<LinearLayout>(R.id.compare_table)?.childCount ?: 0) > 1 }
        val table = top.findViewById<LinearLayout>(R.id.compare_table)
        screenshot(top, "j25_compare")
        val header = table.getChildAt(0) as LinearLayout
        val names = (1 until header.childCount).map { ((header.getChildAt(it) as LinearLayout).getChildAt(0) as CheckBox).text.toString() }
        assertEquals(listOf("山下町タワー西"), names)
        // 築年数: built December 1994
        val estate = api.server.data.estates.first { it.id == "u00037" }
        val age = (1 until table.childCount).map { table.getChildAt(it) as LinearLayout }.first { (it.getChildAt(0) as TextView).text == "築年数" }
        assertEquals("1994年12月(築${estate.years}年)", (age.getChildAt(1) as TextView).text.toString())

        FavoriteHelper.removeFavorite(top, fav, false)
        assertEquals(0, store.count())
    }

    /** J24: the heart of a used flat's row stores it with its name, sends it, lists it with its price and pins it on the map tab. */
    @Test
    fun favouriteFromListRowIsNamedSyncedListedAndPinned() {
        val top = start()
        (top.applicationContext as IntentManager).apply {
            articleKind = ArticleKind().apply { code = "4"; name = "中古マンション" }
            prefecture = Prefecture("14", "神奈川県")
            cities = mutableListOf(Cities().apply { code = "14104" })
            searchKind = SearchKindType.SEARCH_AREA.searchKind
        }
        top.openSearchFromMenu()
        val result = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (result()?.loadedCount ?: 0) > 0 && result()!!.listView!!.childCount > 0 }
        val rows = result()!!.listView!!
        (0 until rows.childCount).firstNotNullOf { rows.getChildAt(it).findViewById<View>(R.id.favorite_image_button_area) }.performClick()
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        settle()
        val fav = store.all.single()
        assertEquals(api.server.data.estates.first { it.id == fav.crossId }.name, fav.name)
        // the server keeps it (an entry without a building name is never sent)
        val count = URL(System.getProperty("app.api.baseUrl")!!.trimEnd('/') + "/personal/v2/favorite/buildings/count?adId=${fav.crossId}").readText()
        assertTrue(count, count.contains("\"count\":\"1\""))

        openDrawerItem(top, "item_favorite")
        val list = top.findViewById<ListView>(R.id.bookmark_list)
        val row = (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? PropertyItem }.first { it.name == fav.crossId }
        assertTrue(row.price!!.endsWith("万円"))
        screenshot(top, "j24_fav_from_row")

        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 1
        val map = { top.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<BookmarkMapFragment>().firstOrNull() }
        settle(top) { (map()?.estatePinItems?.size ?: 0) > 0 }
        screenshot(top, "j24_fav_map")
        assertEquals(1, map()!!.estatePinItems.size)
    }

    /** J24: the heart of a used flat's detail (opened by link) stores it with its building name and sends it. */
    @Test
    fun favouriteFromDetailIsNamedAndSynced() {
        val estate = api.server.data.estates.first { it.id == "u00051" }
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://usedmansion/detail?bid=u00051")))
        settle(top) { top.findViewById<TextView>(R.id.details_estate_name)?.text?.isNotEmpty() == true }
        val hearts = ArrayList<View>()
        top.window.decorView.findViewsWithText(hearts, top.getString(R.string.content_description_estate_details_button_add_favorite), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        hearts.first().performClick()
        settle()
        val fav = (top.applicationContext as IntentManager).realEstateManager!!.projectStore.all.single()
        assertEquals(estate.name, fav.name)
        val count = URL(System.getProperty("app.api.baseUrl")!!.trimEnd('/') + "/personal/v2/favorite/buildings/count?adId=${estate.id}").readText()
        assertTrue(count, count.contains("\"count\":\"1\""))
    }
}
