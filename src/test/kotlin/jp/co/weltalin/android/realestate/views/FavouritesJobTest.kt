/*
 * Runs the favourites feature through TopActivity under Robolectric against the local API server.
 * Hearts on list rows, room rows, detail toolbars and same-building cards save a Favorite to the
 * projectStore of realEstateManager and send it. The お気に入り screen's list, map and compare tabs
 * then read those favourites back. Most tests check three places: the local store, the server's
 * favourites endpoints, read with plain URL connections to app.api.baseUrl, and the views. Helpers
 * open a city's result list by setting IntentManager's search state, find お気に入り rows and its map
 * fragment, and run the map menu's MY地点 steps on either map screen. Expectations rest on the fixed
 * ids and names of the rule's data set.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentTabHost
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.endpoints.RowKind
import app.endpoints.SearchKindType
import app.estate.ui.EstateListAdapter3
import app.estate.ui.PropertyItem
import app.estate.ui.RentListAdapter
import app.estate.ui.RentalListAdapter
import app.search.Favorite
import app.search4.AppConfig
import app.search4.NoticeTexts
import app.util2.AppPrefs
import app.util2.FavoriteHelper
import app.util2.FileUtils
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import inquiry.MapSearchOverlayController
import jp.co.weltalin.android.realestate.AppStart.cardOpensDetail
import jp.co.weltalin.android.realestate.AppStart.fingerTap
import jp.co.weltalin.android.realestate.AppStart.mapCard
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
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
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import java.net.URL
import kotlin.reflect.KClass
import localapi.Estate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Through the app: a favourite saved as the detail screen does is stored and sent to the favourites API
 * (local server), shown in the favourites list tab and in the compare tab, and removed again.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FavouritesJobTest {
    /**
     * Each test gets its own server and data. Some tests change them while running, by stopping
     * the server or removing an estate.
     */
    @get:Rule val api = LocalApiRule()

    @Test
    fun savedFavouriteIsSyncedListedComparedAndRemoved() {
        val top = start()
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        // 中古マンション u00037 (山下町タワー西) and u00051 (新丸子町コート, 11階) of the local server's data set
        val fav = Favorite().apply { crossId = "u00037"; bid = "u00037"; kind = "4"; name = "山下町タワー西" }
        val other = Favorite().apply { crossId = "u00051"; bid = "u00051"; kind = "4"; name = "新丸子町コート" }
        var synced = 0
        // saveAndSync calls its callback after each sync, so counting to 2 lets settle wait for
        // both round trips.
        listOf(fav, other).forEach { FavoriteHelper.saveAndSync(top, it) { synced++ } }
        settle { synced == 2 }
        assertEquals(2, store.count())

        openDrawerItem(top, "item_favorite")
        val list = top.findViewById<ListView>(R.id.bookmark_list)
        // Keeps only PropertyItem rows of kind ITEM, which drops headers and other rows. For these
        // rows the name field holds the property id, as the u00037 comparisons show.
        fun rows() = (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? PropertyItem }.filter { it.rowKind == RowKind.ITEM }
        // A non-empty price shows the row was filled from the server's data, not only from the
        // stored favourite.
        assertTrue(rows().any { it.name == "u00037" && it.price!!.isNotEmpty() })
        // ✕ on 新丸子町コート's row (its floor first in the row's line), then 削除 in the dialog
        val row = favouriteRow(list, "u00051")
        // The row's first info line starts with the flat's floor from the data, such as 11階 / .
        assertTrue(row.findViewById<TextView>(R.id.list_item_building_info1).text.startsWith("${api.server.data.estates.first { it.id == "u00051" }.floor}階 / "))
        // The ✕ area opens a confirmation dialog; the removal happens only after 削除 in that
        // dialog.
        row.findViewById<View>(R.id.estate_delete_area).performClick()
        settle(top)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_delete).performClick()
        settle(top)
        screenshot(top, "fav_removed")
        // After the delete only u00037 is left, in the list and in the store.
        assertEquals(listOf("u00037"), rows().map { it.name })
        assertEquals(listOf("u00037"), store.all.map { it.crossId })
        // Queries the server's count endpoint directly. The count is a quoted string in the JSON,
        // so the checks match text such as "count":"0".
        fun serverCount(id: String) = URL(System.getProperty("app.api.baseUrl")!!.trimEnd('/') + "/personal/v2/favorite/buildings/count?adId=$id").readText()
        assertTrue(serverCount("u00051").contains("\"count\":\"0\""))
        assertTrue(serverCount("u00037").contains("\"count\":\"1\""))

        val tabs = top.findViewById<FragmentTabHost>(android.R.id.tabhost)
        // The tab host has four tabs. Index 1 is the map tab and index 2 the compare tab, as this
        // file's tests use them.
        assertEquals(4, tabs.tabWidget.tabCount)
        tabs.currentTab = 2
        // The table holds a header row plus one row per attribute, so more than one child means it
        // is filled.
        settle { (top.findViewById<LinearLayout>(R.id.compare_table)?.childCount ?: 0) > 1 }
        val table = top.findViewById<LinearLayout>(R.id.compare_table)
        screenshot(top, "compare")
        val header = table.getChildAt(0) as LinearLayout
        // Each header cell after the label column is a LinearLayout whose first child is a
        // CheckBox carrying the property's name.
        val names = (1 until header.childCount).map { ((header.getChildAt(it) as LinearLayout).getChildAt(0) as CheckBox).text.toString() }
        assertEquals(listOf("山下町タワー西"), names)
        // 築年数: built December 1994
        val estate = api.server.data.estates.first { it.id == "u00037" }
        // Finds the row whose first cell reads 築年数; first throws if the table has no such row.
        val age = (1 until table.childCount).map { table.getChildAt(it) as LinearLayout }.first { (it.getChildAt(0) as TextView).text == "築年数" }
        // Built December 1994 and with the data's age: the cell reads 1994年12月(築N年), where N is
        // estate.years.
        assertEquals("1994年12月(築${estate.years}年)", (age.getChildAt(1) as TextView).text.toString())

        FavoriteHelper.removeFavorite(top, fav, false)
        // The count is zero right after the call, with no settle, so removal from the store does
        // not wait on the network.
        assertEquals(0, store.count())
    }

    /** Offline, logged out, with a rental kept: the list's retry, whose sync fails as well (キャンセル on the network error), closes its loading dialog. */
    @Test
    fun failedRetryOfFavouritesListClosesItsLoadingDialog() {
        val top = start()
        var synced = 0
        // Kind "7" is the rental code, as in the 賃貸 searches below; the favourite is kept while
        // the server still answers.
        FavoriteHelper.saveAndSync(top, Favorite().apply { crossId = "p00018"; bid = "p00018"; kind = "7"; name = "梅田ハイツII" }) { synced++ }
        settle { synced == 1 }
        // Stopping the server makes every later request fail, which sends the list down its error
        // path.
        api.server.stop()
        fun shown() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }
        // Recognises the network-error dialog by its negative button's キャンセル text; lastOrNull
        // takes the newest match.
        fun networkError() = shown().lastOrNull { it.getButton(AlertDialog.BUTTON_NEGATIVE)?.text == "キャンセル" }
        // The loading dialog is recognised by its title お気に入り取得; only dialogs still showing count.
        fun loading() = shown().any { shadowOf(it).title?.toString() == "お気に入り取得" }
        openDrawerItem(top, "item_favorite")
        val retry = top.findViewById<View>(R.id.retry_button)
        // Either the retry button appears first or a network-error dialog does; the wait accepts
        // both orders.
        settle(top) { retry.visibility == View.VISIBLE || networkError() != null }
        // Dismisses the error dialog only if one is showing, which lets the retry button appear.
        networkError()?.getButton(AlertDialog.BUTTON_NEGATIVE)?.performClick()
        settle(top) { retry.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, retry.visibility)
        retry.performClick()
        // The retry's sync fails too. The test waits until either the error dialog shows or the
        // loading dialog has closed.
        settle(top) { networkError() != null || !loading() }
        networkError()?.getButton(AlertDialog.BUTTON_NEGATIVE)?.performClick()
        settle(top) { !loading() }
        // After キャンセル, no dialog titled お気に入り取得 may still be showing.
        assertTrue(!loading())
    }

    /** The heart of a used flat's row stores it with its name, sends it, lists it with its price and pins it on the map tab, whose card opens its detail. */
    @Test
    fun favouriteFromListRowIsNamedSyncedListedAndPinned() {
        // 中古マンション (code 4) in 神奈川県 (14), city 14104.
        val top = openCityList(ArticleKind().apply { code = "4"; name = "中古マンション" }, Prefecture("14", "神奈川県"), "14104")
        val result = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        // Waits for loaded results and for at least one drawn row, because the heart is searched
        // among the ListView's children.
        settle(top) { (result()?.loadedCount ?: 0) > 0 && result()!!.listView!!.childCount > 0 }
        val rows = result()!!.listView!!
        // the emergency notices' row stands first: the list scrolls to the first listing
        rows.setSelection(rows.headerViewsCount + result()!!.adapter!!.items.indexOfFirst { it.crossId != null })
        settle(top)
        (0 until rows.childCount).firstNotNullOf { rows.getChildAt(it).findViewById<View>(R.id.favorite_image_button_area) }.performClick()
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        // settle() without the activity lets the save and its request finish.
        settle()
        // single fails unless the tap stored exactly one favourite.
        val fav = store.all.single()
        // The stored name must be the data's name for that id, taken from the row rather than left
        // empty.
        assertEquals(api.server.data.estates.first { it.id == fav.crossId }.name, fav.name)
        // the server keeps it (an entry without a building name is never sent)
        val count = URL(System.getProperty("app.api.baseUrl")!!.trimEnd('/') + "/personal/v2/favorite/buildings/count?adId=${fav.crossId}").readText()
        assertTrue(count, count.contains("\"count\":\"1\""))

        openDrawerItem(top, "item_favorite")
        val list = top.findViewById<ListView>(R.id.bookmark_list)
        val row = (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? PropertyItem }.first { it.name == fav.crossId }
        // The row's price is filled from the server and ends in 万円, as a sale price does.
        assertTrue(row.price!!.endsWith("万円"))
        screenshot(top, "fav_from_row")

        // Switches to the map tab; the map fragment is created as a child fragment, so it is
        // looked up through a lambda on each read.
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 1
        val map = { bookmarkMap(top) }
        settle(top) { (map()?.estatePinItems?.size ?: 0) > 0 }
        screenshot(top, "fav_map")
        // Exactly one pin, for the one stored favourite.
        assertEquals(1, map()!!.estatePinItems.size)
        // its card opens its detail
        tapPin(top, map()!!, map()!!.estatePinItems.values.single())
        cardOpensDetail(top, map, api.server.data.estates.first { it.id == fav.crossId })
    }

    /** The heart of a used flat's detail (opened by link) stores it with its building name and sends it. */
    @Test
    fun favouriteFromDetailIsNamedAndSynced() {
        val estate = api.server.data.estates.first { it.id == "u00051" }
        // Starts the app straight on u00051's used-flat detail through the link.
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://usedmansion/detail?bid=u00051")))
        settle(top) { top.findViewById<TextView>(R.id.details_estate_name)?.text?.isNotEmpty() == true }
        val hearts = ArrayList<View>()
        top.window.decorView.findViewsWithText(hearts, top.getString(R.string.content_description_estate_details_button_add_favorite), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // Taps the first view described as add-to-favourites; the wait above makes sure the detail
        // is drawn.
        hearts.first().performClick()
        settle()
        val fav = (top.applicationContext as IntentManager).realEstateManager!!.projectStore.all.single()
        assertEquals(estate.name, fav.name)
        val count = URL(System.getProperty("app.api.baseUrl")!!.trimEnd('/') + "/personal/v2/favorite/buildings/count?adId=${estate.id}").readText()
        // The server's count of 1 confirms the favourite was sent with its building name.
        assertTrue(count, count.contains("\"count\":\"1\""))
    }

    /**
     * For rentals: the heart of 梅田ハイツII's room row (p00018) in the 大阪市北区 list and the heart of
     * 天満コート東's detail (p00016) store and send both; the list, map and compare tabs show them from the data,
     * and the detail's heart tapped again removes p00016; p00018's card on the map tab opens its detail.
     */
    @Test
    fun rentalFavouritesFromRoomRowAndDetailAreListedPinnedComparedAndRemoved() {
        // Listed in id order, because serverIds sorts its result and the comparison below is by
        // list.
        val rentals = listOf("p00016", "p00018").map { id -> api.server.data.estates.first { it.id == id } }
        // 賃貸 (code 7) in 大阪府 (27), city 27127, which the test describes as 大阪市北区.
        val top = openCityList(ArticleKind().apply { code = "7"; name = "賃貸" }, Prefecture("27", "大阪府"), "27127")
        val screen = { top.supportFragmentManager.findFragmentById(R.id.container) }
        settle(top) { ((screen() as? EstateListFragment)?.loadedCount ?: 0) > 0 }
        val result = screen() as EstateListFragment
        // A local shorthand that binds the loaded result list to AppStart's roomRow.
        fun roomRow(id: String) = roomRow(result, id)
        val row = roomRow("p00018")
        row.findViewById<View>(R.id.favorite_image_button_area).performClick()
        // The row is looked up again after the tap, so its heart state is read from the row as it
        // is now drawn.
        assertEquals(View.VISIBLE, roomRow("p00018").findViewById<View>(R.id.favorite_item_on).visibility)
        roomRow("p00016").performClick()
        settle(top) { (screen() as? RentalDetailFragment)?.loadedEstate != null }
        fun heart(on: Boolean) = heart(top, on)
        // On the detail the toolbar heart starts off; tapping it saves p00016.
        heart(false)!!.performClick()
        settle()
        assertNotNull(heart(true))
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        // Compared as sets, because the store's order is not part of what is checked.
        assertEquals(rentals.map { it.id to it.name }.toSet(), store.all.map { it.crossId to it.name }.toSet())
        fun serverIds() = serverIds(top)
        // The server must list both rentals' ids for this app's nologin-id.
        assertEquals(rentals.map { it.id }, serverIds())

        openDrawerItem(top, "item_favorite")
        val list = top.findViewById<ListView>(R.id.bookmark_list)
        fun rowOf(e: Estate) = favouriteRow(list, e.id)
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
        for (e in rentals) {
            val v = rowOf(e)
            assertEquals(e.name, text(v, R.id.nameTextView))
            // 管理費等 is one twentieth of the rent in this data: 60000 gives ¥60,000 rent and 3,000円.
            assertEquals("${e.priceLabel} 管理費等${"%,d円".format(e.price / 20)}", text(v, R.id.list_item_price))
            // The two fields are separated by a full-width space.
            assertEquals("敷金：${e.depositLabel}　礼金：${e.keyMoneyLabel}", text(v, R.id.list_item_building_info1))
            // built is year then month as text. For example 199412 gives 1994年12月, and toInt drops
            // a leading zero, so 200503 gives 3月.
            assertEquals("${e.floor}階 / ${e.areaLabel} / ${e.layout} / ${e.built.take(4)}年${e.built.drop(4).toInt()}月（${e.years}）", text(v, R.id.list_item_building_info2))
        }
        screenshot(top, "rental_favs")

        val tabs = top.findViewById<FragmentTabHost>(android.R.id.tabhost)
        tabs.currentTab = 1
        val map = { bookmarkMap(top) }
        // More than one pin means both favourites are on the map.
        settle(top) { (map()?.estatePinItems?.size ?: 0) > 1 }
        screenshot(top, "rental_fav_map")
        // Each pin carries its latitude in agentName and its longitude in sellerMemo. The pins are
        // compared with the data's coordinates as text.
        assertEquals(rentals.map { "${it.lat},${it.lon}" }.toSet(), map()!!.estatePinItems.values.map { "${it.agentName},${it.sellerMemo}" }.toSet())
        // each pin shows its own card; swiping to the other card centres the map on its pin
        val pager = top.findViewById<ViewPager>(R.id.map_pager)
        // The shown card is the pager child whose bounds contain the pager's horizontal centre;
        // scrollX shifts that centre into child coordinates.
        fun shownName() = (0 until pager.childCount).map { pager.getChildAt(it) }.single { pager.scrollX + pager.width / 2 in it.left..it.right }
            .findViewById<TextView>(R.id.nameTextView).text.toString()
        for (e in rentals) {
            // Taps the pin whose coordinates match e, and the pager must then show e's card.
            tapPin(top, map()!!, map()!!.estatePinItems.values.single { "${it.agentName},${it.sellerMemo}" == "${e.lat},${e.lon}" })
            assertEquals(e.name, shownName())
        }
        // With two cards, 1 - currentItem flips between 0 and 1.
        pager.currentItem = 1 - pager.currentItem
        settle(top)
        // Swiping to the other card must centre the camera exactly on that rental's coordinates.
        assertEquals(rentals.single { it.name == shownName() }.let { it.lat to it.lon }, map()!!.mapboxMap!!.cameraState.center.let { it.latitude() to it.longitude() })

        tabs.currentTab = 2
        settle { (top.findViewById<LinearLayout>(R.id.compare_table)?.childCount ?: 0) > 1 }
        screenshot(top, "rental_compare")
        val table = top.findViewById<LinearLayout>(R.id.compare_table)
        fun cells(r: Int) = (table.getChildAt(r) as LinearLayout).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        // The first cell of the header row is the label column and has no CheckBox, so it yields
        // the text null. Column indexes then line up with each row's cells.
        val columns = cells(0).map { ((it as? LinearLayout)?.getChildAt(0) as? CheckBox)?.text.toString() }
        // Maps each row's first cell, the label, to all of its cells.
        val rows = (1 until table.childCount).associate { r -> cells(r).map { (it as TextView).text.toString() }.let { it[0] to it } }
        for (e in rentals) {
            val built = "${e.built.take(4)}年${e.built.drop(4).toInt()}月(築${e.years}年)"
            // Each rental's column must hold, in order, its price, 管理費 at one twentieth of the
            // rent, deposit, key money, layout, floor, area and build date.
            assertEquals(listOf(e.priceLabel, "%,d円".format(e.price / 20), e.depositLabel, e.keyMoneyLabel, e.layout, "${e.floor}階", e.areaLabel, built),
                listOf("価格", "管理費", "敷金", "礼金", "間取り", "階", "専有面積", "築年数").map { rows[it]!![columns.indexOf(e.name)] })
        }

        // 天満コート東's row opens its detail, whose heart (on) removes it again
        tabs.currentTab = 0
        settle(top)
        // The row of 天満コート東 (p00016) opens its detail.
        rowOf(rentals[0]).performClick()
        settle(top) { (screen() as? RentalDetailFragment)?.loadedEstate != null }
        // The heart is on here, and the tap removes the favourite.
        heart(true)!!.performClick()
        settle()
        assertNotNull(heart(false))
        assertEquals(listOf("p00018"), store.all.map { it.crossId })
        // Only p00018 is left, both in the store and on the server.
        assertEquals(listOf("p00018"), serverIds())
        openDrawerItem(top, "item_favorite")
        val left = top.findViewById<ListView>(R.id.bookmark_list)
        // The list reopened from the drawer shows only p00018 as an ITEM row.
        assertEquals(listOf("p00018"), (0 until left.adapter.count).mapNotNull { left.adapter.getItem(it) as? PropertyItem }.filter { it.rowKind == RowKind.ITEM }.map { it.name })
        // its pin's card on the map tab opens its detail
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 1
        settle(top) { (map()?.estatePinItems?.size ?: 0) > 0 }
        tapPin(top, map()!!, map()!!.estatePinItems.values.single())
        // The single pin's card must open p00018's detail.
        cardOpensDetail(top, map, rentals[1])
    }

    /**
     * For rentals: a room row's heart takes a favourite off again, p00018 put on by its row heart and p00016 by its
     * detail's heart; both leave the store, the server and お気に入り, and their rows drawn again show them off.
     */
    @Test
    fun rentalRoomRowHeartTakesFavouritesOff() {
        // p00018 is turned on by its row heart and p00016 through its detail, then both are turned
        // off with row hearts.
        val ids = listOf("p00018", "p00016")
        val top = openCityList(ArticleKind().apply { code = "7"; name = "賃貸" }, Prefecture("27", "大阪府"), "27127")
        val result = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (result()?.loadedCount ?: 0) > 0 }
        // The heart area is looked up on each call, so it is found on the row as currently drawn.
        fun heartArea(id: String) = roomRow(result()!!, id).findViewById<View>(R.id.favorite_image_button_area)
        heartArea("p00018").performClick()
        roomRow(result()!!, "p00016").performClick()
        settle(top) { (top.supportFragmentManager.findFragmentById(R.id.container) as? RentalDetailFragment)?.loadedEstate != null }
        heart(top, false)!!.performClick()
        settle()
        // Back returns to the result list, which must reload before its rows are used.
        top.onBackPressedDispatcher.onBackPressed()
        settle(top) { (result()?.loadedCount ?: 0) > 0 }
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        // Both saves are in the store before any are taken off.
        assertEquals(ids.toSet(), store.all.map { it.crossId }.toSet())

        for (id in ids) {
            // Each tap turns a kept room off; settle() lets each removal finish before the next
            // tap.
            heartArea(id).performClick()
            settle()
        }
        assertEquals(0, store.count())
        assertEquals(emptyList<String>(), serverIds(top))
        // Rows built again after the removals must show the off heart.
        for (id in ids) assertEquals(id, View.VISIBLE, roomRow(result()!!, id).findViewById<View>(R.id.favorite_item_off).visibility)
        // Scrolls to the group whose rooms include p00018 (brand holds the room's id), so the
        // screenshot shows the hearts.
        result()!!.listView!!.setSelection(result()!!.adapter!!.items.indexOfFirst { it.items.any { room -> room.brand == "p00018" } })
        settle(top)
        screenshot(top, "rental_row_hearts_off")
        openDrawerItem(top, "item_favorite")
        val list = top.findViewById<ListView>(R.id.bookmark_list)
        // The adapter may be null when nothing is kept, which counts as zero rows.
        assertEquals(emptyList<String>(), (0 until (list.adapter?.count ?: 0)).mapNotNull { list.adapter.getItem(it) as? PropertyItem }
            .filter { it.rowKind == RowKind.ITEM }.map { it.name })
    }

    /** With お気に入り full, a room row's heart in the rental list's カスタム表示 keeps nothing more and says the limit is reached. */
    @Test
    fun rentalCustomRowHeartKeepsNothingOnceFavouritesAreFull() = roomHeartKeepsNothingOnceFull(true, RentalListAdapter::class)

    /** The same in the standard display. */
    @Test
    fun rentalRowHeartKeepsNothingOnceFavouritesAreFull() = roomHeartKeepsNothingOnceFull(false, RentListAdapter::class)

    /** The same in the list's map mode. */
    @Test
    fun rentalMapModeRowHeartKeepsNothingOnceFavouritesAreFull() =
        roomHeartKeepsNothingOnceFull(false, EstateListAdapter3::class, { it.setMapMode(true); it.setupAdapter(false) }) { list ->
            val pos = list.adapter!!.items.indexOfFirst { it.items.firstOrNull()?.brand == "p00016" }
            // In map mode rooms are drawn inside group_price1. getView builds the row of the group
            // whose first room is p00016 and takes that row's heart area.
            list.adapter!!.getView(pos, null, list.listView!!).findViewById<View>(R.id.group_price1).findViewById(R.id.favorite_image_button_area)
        }

    /** [custom] display's rental list of 大阪市北区 with お気に入り full: a room's [heart] (p00018's unless given) in a [shown] list keeps nothing and says the limit is reached. */
    private fun roomHeartKeepsNothingOnceFull(custom: Boolean, shown: KClass<*>, prepare: (EstateListFragment) -> Unit = {},
        heart: (EstateListFragment) -> View = { roomRow(it, "p00018").findViewById(R.id.favorite_image_button_area) }) {
        // Sets the custom-display preference before the app starts, so the list is built with the
        // adapter it selects; commit writes the value at once.
        AppPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("KEY_ESTATE_LIST_CUSTOM_VIEW_SETTING_USE", custom).commit()
        val top = openCityList(ArticleKind().apply { code = "7"; name = "賃貸" }, Prefecture("27", "大阪府"), "27127")
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        // Fills the store up to AppConfig.maxFavorites with placeholder entries x0, x1 and so on,
        // so the next save would go past the limit.
        repeat(AppConfig.maxFavorites) { i -> store.add(Favorite().apply { crossId = "x$i"; bid = "x$i"; kind = "7"; name = "x$i" }) }
        val result = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (result()?.loadedCount ?: 0) > 0 }
        // Lets a caller change the list's mode, such as map mode, before the adapter check.
        prepare(result()!!)
        // The adapter class confirms that the display mode under test is the one drawn.
        assertEquals(shown, result()!!.adapter!!::class)
        heart(result()!!).performClick()
        settle()
        // The count is still the limit, so the tap saved nothing.
        assertEquals(AppConfig.maxFavorites, store.count())
        // The latest dialog's message must be the limit text from NoticeTexts.
        assertEquals(NoticeTexts.favoriteLimit, shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())
    }

    /**
     * For an ended rental: 梅田ハイツII's p00018, kept by its row heart and then gone from the server's data, is
     * お気に入り's ended row, whose 同じ物件で、別の部屋を見てみる lists the building's other room (p00030); the map has no pin.
     */
    @Test
    fun endedRentalFavouriteOffersItsBuildingsOtherRoomAndHasNoPin() {
        val top = openCityList(ArticleKind().apply { code = "7"; name = "賃貸" }, Prefecture("27", "大阪府"), "27127")
        val result = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (result()?.loadedCount ?: 0) > 0 }
        roomRow(result()!!, "p00018").findViewById<View>(R.id.favorite_image_button_area).performClick()
        settle()
        // Removing p00018 from the served data after it was kept leaves a favourite whose property
        // the server no longer has.
        api.server.data.estates.removeAll { it.id == "p00018" }

        openDrawerItem(top, "item_favorite")
        val list = top.findViewById<ListView>(R.id.bookmark_list)
        val row = favouriteRow(list, "p00018")
        // The gray cover marks the favourite as ended.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.estate_back_gray).visibility)
        val otherRoom = row.findViewById<TextView>(R.id.other_room)
        // The other-room link appears after a further request, so the test waits for it.
        settle(top) { otherRoom.visibility == View.VISIBLE }
        otherRoom.performClick()
        // The preview opens as the activity's top overlay child.
        settle(top) { top.topOverlayChild != null }
        screenshot(top, "ended_rental_other_room")
        val preview = top.topOverlayChild!!
        val other = api.server.data.estates.single { it.id == "p00030" }
        assertEquals(other.name, preview.findViewById<TextView>(R.id.nameTextView).text.toString())
        val rooms = preview.findViewById<ViewGroup>(R.id.group_price)
        // The preview lists exactly one room price, p00030's.
        assertEquals(listOf(other.priceLabel), (0 until rooms.childCount).map { rooms.getChildAt(it).findViewById<TextView>(R.id.roomPriceLabel).text.toString() })
        // its × reads 閉じる and closes it; the room's row opens p00030's detail, and Back returns to お気に入り
        val close = preview.findViewById<TextView>(R.id.preview_header_close)
        assertEquals("閉じる", close.text.toString())
        close.performClick()
        // 閉じる removes the overlay at once, without a settle.
        assertNull(top.topOverlayChild)
        otherRoom.performClick()
        settle(top) { top.topOverlayChild != null }
        // Tapping the preview's first room row opens that room's detail.
        top.topOverlayChild!!.findViewById<ViewGroup>(R.id.group_price).getChildAt(0).performClick()
        val detail = { top.supportFragmentManager.findFragmentById(R.id.container) as? RentalDetailFragment }
        settle(top) { detail()?.loadedEstate != null }
        // Opening the detail also closes the preview.
        assertNull(top.topOverlayChild)
        fun text(id: Int) = top.findViewById<TextView>(id).text.toString()
        assertEquals(other.name to other.priceLabel, text(R.id.details_estate_name) to text(R.id.estate_detail_first_price))
        top.onBackPressedDispatcher.onBackPressed()
        settle(top)
        // Back from the detail returns to the お気に入り list.
        assertTrue(top.findViewById<View>(R.id.bookmark_list).isShown)

        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 1
        val map = { bookmarkMap(top) }
        // With no pin to place, the map tab shows its nothing view.
        settle(top) { map()?.view?.findViewById<View>(R.id.nothing)?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, map()!!.view!!.findViewById<View>(R.id.nothing).visibility)
        assertEquals(0, map()!!.estatePinItems.size)
    }

    /**
     * お気に入りに追加 on p00021's 同じ建物の他の部屋 card for p00029 keeps it (store, server, お気に入り with its rent);
     * back on the detail the card reads お気に入りに追加済み, and a second tap takes it off again.
     */
    @Test
    fun otherRoomCardOnRentalDetailKeepsAndRemovesTheFavourite() {
        val room = api.server.data.estates.single { it.id == "p00029" }
        // Opens p00021's rental detail through the link; p00029 is one of its building's other
        // rooms.
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://rent/detail?bid=p00021")))
        val list = { top.findViewById<RecyclerView>(R.id.details_same_building_list) }
        settle(top) { (list()?.adapter?.itemCount ?: 0) > 0 }
        // Scrolls each position into binding and returns the first card whose floor text matches
        // p00029's floor. firstNotNullOf throws if no card matches.
        fun card(): View = (0 until list().adapter!!.itemCount).firstNotNullOf { i ->
            list().scrollToPosition(i)
            settle(top) { list().findViewHolderForAdapterPosition(i) != null }
            list().findViewHolderForAdapterPosition(i)!!.itemView.takeIf { it.findViewById<TextView>(R.id.same_building_properties_floor_num).text == "${room.floor}階" }
        }
        // Taps the card's favourite button, settles, then finds the card again so the label is
        // read from the card as it is now bound.
        fun tapAndLabel() = card().findViewById<View>(R.id.same_building_properties_favorite_button).performClick().also { settle() }
            .let { card().findViewById<TextView>(R.id.same_building_properties_favorite_button_text).text.toString() }
        // The first tap saves the room, and the label turns to お気に入りに追加済み.
        assertEquals("お気に入りに追加済み", tapAndLabel())
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        // The stored record is p00029's id, its name and rental kind 7.
        assertEquals(listOf(Triple(room.id, room.name, "7")), store.all.map { Triple(it.crossId, it.name, it.kind) })
        assertEquals(listOf(room.id), serverIds(top))

        openDrawerItem(top, "item_favorite")
        val fav = top.findViewById<ListView>(R.id.bookmark_list)
        val row = favouriteRow(fav, room.id)
        // The お気に入り row's price starts with the room's rent label.
        assertTrue(row.findViewById<TextView>(R.id.list_item_price).text.startsWith(room.priceLabel))
        top.onBackPressedDispatcher.onBackPressed()
        // Back returns to p00021's detail; the list must refill before its cards are searched.
        settle(top) { (list()?.adapter?.itemCount ?: 0) > 0 }
        assertEquals("お気に入りに追加済み", card().findViewById<TextView>(R.id.same_building_properties_favorite_button_text).text.toString())
        // A second tap removes the room, and the label reads お気に入りに追加 again.
        assertEquals("お気に入りに追加", tapAndLabel())
        assertEquals(0, store.count())
        assertEquals(emptyList<String>(), serverIds(top))
    }

    /**
     * A rental favourite's photo (p00018, magnifier shown) in お気に入り and on its card in the map tab opens the photo
     * preview at 1 / n with the photo shown, and the preview's 閉じる closes it.
     */
    @Test
    fun rentalFavouritePhotoOpensPreviewInListAndOnMapCard() {
        val e = api.server.data.estates.first { it.id == "p00018" }
        val top = openCityList(ArticleKind().apply { code = "7"; name = "賃貸" }, Prefecture("27", "大阪府"), "27127")
        val result = { top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListFragment }
        settle(top) { (result()?.loadedCount ?: 0) > 0 }
        // Keeps p00018 through its room row heart so that it appears in お気に入り and on its map.
        roomRow(result()!!, e.id).findViewById<View>(R.id.favorite_image_button_area).performClick()
        settle()
        fun previewOpensAndCloses(card: View, shot: String) {
            // The magnifier marks the photo as one that opens a preview.
            assertEquals(View.VISIBLE, card.findViewById<View>(R.id.list_magnifying_glass).visibility)
            card.findViewById<View>(R.id.details_estate_appeal_image).performClick()
            settle(top) { top.topOverlayChild != null }
            screenshot(top, shot)
            val preview = top.topOverlayChild!!
            val count = preview.findViewById<TextView>(R.id.preview_header_count).text.toString()
            // The counter must read 1 / n, where n is a positive number with no leading zero.
            assertTrue(count, count.matches(Regex("1 / [1-9][0-9]*")))
            // The preview's image pager must be shown with at least one page.
            assertTrue(preview.findViewById<ViewPager>(R.id.main_image_preview).let { it.isShown && it.childCount > 0 })
            val close = preview.findViewById<TextView>(R.id.preview_header_close)
            // The close label must read 閉じる and be shown with a nonzero width.
            assertEquals("閉じる" to true, close.text.toString() to (close.isShown && close.width > 0))
            close.performClick()
            settle(top)
            assertNull(top.topOverlayChild)
        }
        openDrawerItem(top, "item_favorite")
        val list = top.findViewById<ListView>(R.id.bookmark_list)
        previewOpensAndCloses(favouriteRow(list, e.id), "fav_photo_preview")
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 1
        val map = { bookmarkMap(top) }
        settle(top) { (map()?.estatePinItems?.size ?: 0) > 0 }
        // Tapping the single pin brings up its card, whose photo is then tested the same way.
        tapPin(top, map()!!, map()!!.estatePinItems.values.single())
        previewOpensAndCloses(mapCard(top, e.name), "fav_map_card_photo_preview")
    }

    /**
     * The map menu on 地図から探す and on お気に入り's map: a finger on メニュー opens it (閉じる) and on MY地点 reaches it;
     * 現在地, MY地点 and 周辺施設 each show a word. Long-presses at 梅田 and 横浜 save two MY地点 (toast, pin each); MY地点
     * lists them under a readable 「MY地点」, a row moves the map there, ✕ deletes one and すべて削除 the other.
     */
    @Test
    fun mapMenuSavesListsMovesAndDeletesMyPoints() {
        val top = start()
        // One kept favourite gives お気に入り's map tab a property. The callback is empty because
        // nothing waits on the sync.
        FavoriteHelper.saveAndSync(top, Favorite().apply { crossId = "u00037"; bid = "u00037"; kind = "4"; name = "山下町タワー西" }) {}
        openDrawerItem(top, "item_favorite")
        top.findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = 1
        // MY地点 pins need the map's annotation manager, so the test waits until it exists.
        settle(top) { bookmarkMap(top)?.mapOverlay?.getAnnotationManager() != null }
        myPoints(top, bookmarkMap(top)!!, "fav_map_my_points")
        // Returns to the top page, so the same steps can run on 地図から探す.
        openDrawerItem(top, "item_top")
        myPoints(top, osakaRentalMap(top), "map_search_my_points")
    }

    /** 賃貸 › 大阪府 › 地図から探す from the top page, once its map can hold pins. */
    private fun osakaRentalMap(top: TopActivity): MapSearchFragment {
        // Stores 大阪府 as the last chosen prefecture, so the rental search opens for it.
        AppPrefs.setLastSelectPrefecture(top, "27,大阪府")
        top.findViewById<View>(R.id.search_rental).performClick()
        settle(top)
        top.findViewById<View>(R.id.search_style_map).performClick()
        // Waits until the map search fragment's overlay has an annotation manager, so pins can be
        // placed.
        settle(top) { (top.supportFragmentManager.findFragmentById(R.id.container) as? MapSearchFragment)?.mapOverlay?.getAnnotationManager() != null }
        return top.supportFragmentManager.findFragmentById(R.id.container) as MapSearchFragment
    }

    /**
     * 周辺施設 on 地図から探す: スーパー and コンビニ ticked and 決定 pin the data's shops around the centre; the refresh under
     * 周辺施設 then reads 再検索 and looks disabled. Once the map has moved to 難波 it looks enabled, and a finger on it pins
     * the shops around 難波 instead.
     */
    @Test
    fun landmarkRefreshShowsItsStateAndReloadsWhereTheMapMoved() {
        val top = start()
        val map = osakaRentalMap(top)
        val root = map.rootView!!
        // Sets the camera to a fixed centre before the search, so the shops found around it are
        // predictable.
        map.mapboxMap!!.setCamera(CameraOptions.Builder().center(Point.fromLngLat(135.4990, 34.7030)).build())
        fingerTap(top, root.findViewById(R.id.menuButtonArea))
        fingerTap(top, root.findViewById(R.id.nearLandMarkButtonArea))
        val dialog = ShadowDialog.getLatestDialog()
        val genres = dialog.findViewById<ExpandableListView>(R.id.list_item_near_landmark)
        // Ticks children 2 and 3 of the first genre group by building their views through the
        // adapter. The test describes them as スーパー and コンビニ.
        for (child in listOf(2, 3)) genres.expandableListAdapter.getChildView(0, child, false, null, genres).findViewById<View>(R.id.child_checkbox).performClick()
        dialog.findViewById<View>(R.id.saveButton).performClick()
        // Names of shops in the local data. Pins are matched by these names as prefixes.
        val shops = listOf("梅田スーパー", "天満駅前コンビニ", "天満コンビニ", "難波青果市場", "本町駅前コンビニ")
        // The overlay's annotationManager field is private, so reflection opens it for reading
        // from map.listPanel.
        val manager = MapSearchOverlayController::class.java.getDeclaredField("annotationManager").apply { isAccessible = true }
        // Keeps each shop from the list whose name starts any pin's image_name, in the list's
        // order.
        fun pinned() = (manager.get(map.listPanel) as PointAnnotationManager).annotations.map { it.getData()!!.asJsonObject["image_name"].asString }
            .let { names -> shops.filter { shop -> names.any { it.startsWith(shop) } } }
        settle(top) { pinned().isNotEmpty() }
        assertTrue(pinned().containsAll(listOf("梅田スーパー", "天満コンビニ")))
        val refresh = root.findViewById<TextView>(R.id.nearLandMarkRefreshButton)
        // Reads the fill colour of the background's current state drawable, which differs between
        // the enabled and disabled look.
        fun look() = (refresh.background.current as GradientDrawable).color!!.defaultColor
        // Right after a search the refresh reads 再検索 and is disabled.
        assertTrue(refresh.isShown && refresh.text.toString() == "再検索" && !refresh.isEnabled)
        val disabledLook = look()
        // Moves the camera to the second centre, which the test calls 難波. The move alone must
        // enable the refresh.
        map.mapboxMap!!.setCamera(CameraOptions.Builder().center(Point.fromLngLat(135.5000, 34.6700)).build())
        settle(top)
        assertTrue(refresh.isEnabled && look() != disabledLook)
        screenshot(top, "map_landmark_refresh_enabled")
        fingerTap(top, refresh)
        // Waits until the new search has replaced the pins, with 梅田スーパー gone.
        settle(top) { pinned().isNotEmpty() && "梅田スーパー" !in pinned() }
        // After the reload the refresh is disabled again.
        assertTrue("難波青果市場" in pinned() && !refresh.isEnabled)
    }

    /**
     * Takes an AbstractMapFragment, so the same steps run on お気に入り's map and on 地図から探す.
     */
    private fun myPoints(top: TopActivity, map: AbstractMapFragment, shot: String) {
        val root = map.rootView!!
        fun tap(v: View) = fingerTap(top, v)
        tap(root.findViewById(R.id.menuButtonArea))
        // Opening the menu turns its label to 閉じる.
        assertEquals("閉じる", root.findViewById<TextView>(R.id.menuButtonText).text.toString())
        val words = listOf(R.id.nowLocationButtonArea, R.id.myPointButtonArea, R.id.nearLandMarkButtonArea).map { root.findViewById<TextView>(it) }
        assertTrue(words.all { it.isShown && it.text.isNotEmpty() })
        // Two points, which the test describes as 梅田 and 横浜, each saved as a MY地点.
        val points = listOf(Point.fromLngLat(135.4959, 34.7025), Point.fromLngLat(139.6223, 35.4660))
        for (p in points) {
            map.mapboxMap!!.setCamera(CameraOptions.Builder().center(p).build())
            val px = map.mapboxMap!!.pixelForCoordinate(p)
            // Sends a down and then, 700 ms later by event time, an up at the point's pixel. This
            // is longer than Android's default long-press timeout, so it counts as a long press.
            for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 700L)) map.mapView!!.dispatchTouchEvent(MotionEvent.obtain(0, at, action, px.x.toFloat(), px.y.toFloat(), 0))
            settle(top)
            // The long press opens a save dialog, and its apply button saves the point.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.applyButton).performClick()
            settle(top)
            assertEquals("MY地点に登録しました。\nMY地点からいつでも移動できます", ShadowToast.getTextOfLatestToast())
        }
        val pins = map.mapOverlay!!.getAnnotationManager()!!
        // One pin for each saved point.
        assertEquals(2, pins.annotations.size)
        screenshot(top, shot + "_map")
        // Opens the MY地点 dialog through the menu and returns its list.
        fun openList(): ListView = tap(root.findViewById(R.id.myPointButtonArea)).let { ShadowDialog.getLatestDialog().findViewById(R.id.myPointList) }
        // Presses the positive button of the latest confirmation dialog, then settles.
        fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { settle(top) }
        var list = openList()
        val title = list.rootView.findViewById<TextView>(R.id.titleTextView)
        screenshot(list.rootView, shot)
        assertEquals("MY地点", title.text.toString())
        // The title's background colour must differ from its text colour, so the title can be
        // read.
        assertTrue((title.background as ColorDrawable).color != title.currentTextColor)
        list.adapter.getView(0, null, list).performClick()
        settle(top)
        val center = map.mapboxMap!!.cameraState.center
        // The camera centre is rounded to four decimals before it is compared with the point it
        // moved to.
        assertEquals(points[0].latitude() to points[0].longitude(), Math.round(center.latitude() * 1e4) / 1e4 to Math.round(center.longitude() * 1e4) / 1e4)
        list = openList()
        // Deletes the first row's point through its ✕ and the confirmation.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.delete_my_point).performClick()
        confirm()
        // The open list and the pins both drop to one.
        assertEquals(1 to 1, list.adapter.count to pins.annotations.size)
        list.rootView.findViewById<View>(R.id.deleteMyPointButton).performClick()
        confirm()
        // すべて削除 with confirmation removes the last pin.
        assertEquals(0, pins.annotations.size)
    }

    /** お気に入り's list row of the property [id]. */
    private fun favouriteRow(list: ListView, id: String): View = list.adapter.getView((0 until list.adapter.count).first { (list.adapter.getItem(it) as PropertyItem).name == id }, null, list)

    /** お気に入り's map tab, once shown. */
    private fun bookmarkMap(top: TopActivity) = top.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<BookmarkMapFragment>().firstOrNull()

    /** The detail's toolbar heart that reads お気に入りから削除 (on) or お気に入りに追加 (off), if shown. */
    private fun heart(top: TopActivity, on: Boolean) = ArrayList<View>().also { top.window.decorView.findViewsWithText(it, top.getString(if (on) R.string.content_description_estate_details_button_delete_favorite
        else R.string.content_description_estate_details_button_add_favorite), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()

    /** The favourites API's entries for this app's nologin-id, each by the property it stands for. */
    private fun serverIds(top: TopActivity): List<String> {
        // Reads this app's favourites list. The nologin-id header carries the saved id, which
        // tells the server whose list to return.
        val get = URL(System.getProperty("app.api.baseUrl")!!.trimEnd('/') + "/personal/v2/favorite/buildings").openConnection()
        get.setRequestProperty("nologin-id", FileUtils.getSavedValue(top))
        // The entries sit under ResultSet.buildings in the response JSON.
        val buildings = JSONObject(get.getInputStream().reader().readText()).getJSONObject("ResultSet").getJSONArray("buildings")
        // Returns each entry's buildingInfo.PropertyId, sorted, so callers can compare against
        // lists in id order.
        return (0 until buildings.length()).map { buildings.getJSONObject(it).getJSONObject("buildingInfo").getString("PropertyId") }.sorted()
    }

    /** Starts the app and opens the result list of one kind in one city, as the area search does. */
    private fun openCityList(kind: ArticleKind, pref: Prefecture, city: String): TopActivity {
        val top = start()
        (top.applicationContext as IntentManager).apply {
            articleKind = kind
            prefecture = pref
            cities = mutableListOf(Cities().apply { code = city })
            searchKind = SearchKindType.SEARCH_AREA.searchKind
        }
        // Opens the search from the menu using that state, which shows the city's result list.
        top.openSearchFromMenu()
        return top
    }
}
