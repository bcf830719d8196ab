package jp.co.weltalin.android.realestate.views

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.endpoints.EstateCategory
import app.endpoints.SearchKindType
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J12-J14 through the app: the search condition as the area search screen leaves it (rentals in
 * 千代田区 and 中央区), then the side menu's search entry (TopActivity.openSearchFromMenu) opens the
 * result list, or the map when map search is the default; the home button opens the cross map.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ResultListJobTest {
    @get:Rule val api = LocalApiRule()

    private fun startWithRentalSearch(pref: String = "13", cities: List<String> = listOf("13101", "13102")): TopActivity {
        val top = start()
        val im = top.applicationContext as IntentManager
        im.articleKind = ArticleKind().apply { code = EstateCategory.RENTAL.type; name = EstateCategory.RENTAL.textLabel }
        im.prefecture = Prefecture(pref, "東京都")
        im.cities = cities.map { c -> Cities().apply { code = c } }.toMutableList()
        im.searchKind = SearchKindType.SEARCH_AREA.searchKind
        return top
    }

    /** J12: the list shows the server's rentals of the two wards, one listing per building. */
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

    /** J12: rentals of every prefecture (more than a page of 15); scrolled to its end, the list loads the rest. */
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

    /**
     * J12: a rental building's room row (天満コート, 大阪市北区: its cheapest room comes first) opens that
     * room's detail; the row gives the building's age and built date.
     */
    @Test
    fun rentalRoomRowOpensThatRoomsDetail() {
        val top = startWithRentalSearch("27", listOf("27127"))
        top.openSearchFromMenu()
        val shown = { top.supportFragmentManager.findFragmentById(R.id.container) }
        settle(top) { ((shown() as? EstateListFragment)?.loadedCount ?: 0) > 0 }
        val list = shown() as EstateListFragment
        val room = api.server.data.estates.filter { it.bk == "7" && it.name == "天満コート" }.minBy { it.price }
        val row = list.adapter!!.getView(list.adapter!!.items.indexOfFirst { it.estateName == room.name }, null, list.listView!!)
        assertTrue(row.findViewById<TextView>(R.id.yearsTextView).text.matches(Regex("築\\d+年 \\(\\d{4}年\\d{1,2}月\\)")))
        row.findViewById<ViewGroup>(R.id.group_price).getChildAt(0).performClick()
        settle(top) { (shown() as? RentalDetailFragment)?.loadedEstate != null }
        assertEquals(room.id, (shown() as RentalDetailFragment).estateBid)
        assertEquals(room.name, top.findViewById<TextView>(R.id.details_estate_name).text.toString())
    }

    /** J13: with map search as the default, the same entry opens the map, which searches its visible area, and again after a pan. */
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

    /**
     * J14: the home screen's 地図からまとめて探す button opens the cross-type map; moved onto a used flat, its
     * area search shows the flat's pin, and a tap on the pin opens the flat's card.
     */
    @Test
    fun crossMapPinTapOpensCard() {
        val top = start()
        top.findViewById<View>(R.id.top_menu_open_crossmap).performClick()
        settle(top)
        val map = top.supportFragmentManager.findFragmentById(R.id.container) as CrossSearchMapFragment
        val flat = api.server.data.estates.first { it.bk == "4" }
        map.mapboxMap!!.setCamera(CameraOptions.Builder().center(Point.fromLngLat(flat.lon, flat.lat)).build())
        top.findViewById<View>(R.id.manual_load_estate_area).performClick()
        settle(top) { map.estatePinItems.values.any { it.buildingName == flat.name } }
        val (id, item) = map.estatePinItems.entries.first { it.value.buildingName == flat.name }
        val px = map.mapboxMap!!.pixelForCoordinate(Point.fromLngLat(item.sellerMemo!!.toDouble(), item.latitudeText!!.toDouble()))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            map.mapView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, px.x.toFloat(), px.y.toFloat(), 0))
        }
        settle(top)
        screenshot(top, "crossmap_card")
        assertEquals(id, map.selectedEstateId)
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.map_pager_area).visibility)
    }
}
