package jp.co.weltalin.android.realestate.views

import android.view.View
import app.endpoints.EstateCategory
import app.endpoints.SearchKindType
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

    private fun startWithRentalSearch(): TopActivity {
        val top = start()
        val im = top.applicationContext as IntentManager
        im.articleKind = ArticleKind().apply { code = EstateCategory.RENTAL.type; name = EstateCategory.RENTAL.textLabel }
        im.prefecture = Prefecture("13", "東京都")
        im.cities = listOf("13101", "13102").map { c -> Cities().apply { code = c } }.toMutableList()
        im.searchKind = SearchKindType.SEARCH_AREA.searchKind
        return top
    }

    /** J13: with map search as the default, the same entry opens the map, which searches its visible area. */
    @Test
    fun mapSearchSearchesVisibleArea() {
        val top = startWithRentalSearch()
        top.getSharedPreferences("jp.co.weltalin.android.realestate_preferences", 0).edit()
            .putBoolean(IntentManager.mapSearchDefaultKey, true).commit()
        top.openSearchFromMenu()
        settle(top)
        val map = top.supportFragmentManager.findFragmentById(R.id.container) as MapSearchFragment
        assertTrue(map.mapQueryParams.isNotEmpty())
        assertEquals(map.visibleBounds, map.mapQueryParams)
    }

    /** J14: the home screen's 地図からまとめて探す button opens the cross-type map. */
    @Test
    fun homeButtonOpensCrossMap() {
        val top = start()
        top.findViewById<View>(R.id.top_menu_open_crossmap).performClick()
        settle(top)
        val map = top.supportFragmentManager.findFragmentById(R.id.container) as CrossSearchMapFragment
        assertTrue(map.visibleBounds.isNotEmpty())
    }
}
