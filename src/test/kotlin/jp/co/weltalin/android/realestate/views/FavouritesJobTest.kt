package jp.co.weltalin.android.realestate.views

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.FragmentTabHost
import app.estate.ui.PropertyItem
import app.search.Favorite
import app.util2.FavoriteHelper
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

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
        // 中古マンション u00037 (山下町タワー西) of the local server's data set
        val fav = Favorite().apply { crossId = "u00037"; bid = "u00037"; kind = "4"; name = "u00037" }
        var synced = false
        FavoriteHelper.saveAndSync(top, fav) { synced = true }
        settle { synced }
        assertTrue(synced)
        assertEquals(1, store.count())

        openDrawerItem(top, "item_favorite")
        val list = top.findViewById<ListView>(R.id.bookmark_list)
        val rows = (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? PropertyItem }
        assertTrue(rows.any { it.name == "u00037" })

        val tabs = top.findViewById<FragmentTabHost>(android.R.id.tabhost)
        assertEquals(4, tabs.tabWidget.tabCount)
        tabs.currentTab = 2
        settle { (top.findViewById<LinearLayout>(R.id.compare_table)?.childCount ?: 0) > 1 }
        val header = top.findViewById<LinearLayout>(R.id.compare_table).getChildAt(0) as LinearLayout
        val names = (1 until header.childCount).map { ((header.getChildAt(it) as LinearLayout).getChildAt(0) as CheckBox).text.toString() }
        assertEquals(listOf("山下町タワー西"), names)

        FavoriteHelper.removeFavorite(top, fav, false)
        assertEquals(0, store.count())
    }
}
