package jp.co.weltalin.android.realestate.views

import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.RowKind
import app.estate.ui.PropertyItem
import app.util2.FileUtils
import app.endpoints.EstateType
import app.util2.FragmentNavigator
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The reviews of a building, opened from the review block of its detail screen, and their footer's favourite heart. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReviewsJobTest {
    @get:Rule val api = LocalApiRule()

    @Test
    fun detailReviewBlockOpensTheBuildingsReviews() {
        val data = api.server.data
        val estate = data.estates.first { e -> e.bk == EstateType.USED_APARTMENT.code && data.reviews.count { it.building == e.building } >= 3 }
        val reviews = data.reviews.filter { it.building == estate.building }
        val top = start()
        FragmentNavigator.replaceFragment(top, EstateDetailFragment4.newInstance(estate.id, estate.id, estate.bk, estate.name), null, true)
        settle(top) { top.findViewById<View>(R.id.details_kuchikomi_top)?.visibility == View.VISIBLE }
        val block = top.findViewById<View>(R.id.details_kuchikomi_top)
        assertEquals(View.VISIBLE, block.visibility)
        assertEquals("%.1f".format(reviews.sumOf { it.score } / reviews.size.toDouble()), block.findViewById<TextView>(R.id.kuchikomi_average_score).text.toString())
        block.findViewById<View>(R.id.group_kuchikomi_total_comment_label).performClick()
        settle(top) { (top.findViewById<RecyclerView>(R.id.kuchikomi_comments_recycler_view)?.adapter?.itemCount ?: 0) > 0 }
        screenshot(top, "reviews")
        assertNotNull(top.findViewById<ImageView>(R.id.kuchikomi_feedback_image).drawable)
        val list = top.findViewById<RecyclerView>(R.id.kuchikomi_comments_recycler_view)
        assertEquals(minOf(10, reviews.size), list.adapter!!.itemCount)
        assertEquals(estate.name + "のクチコミ", top.title.toString())
    }

    /**
     * 天満タワー's reviews, opened from its detail by link: the footer heart keeps the flat as the detail's own heart
     * does, on the server and in お気に入り, and the detail's button then reads 登録済み; tapped again, it drops it from all.
     */
    @Test
    fun usedFlatFooterHeartKeepsItAsItsDetailDoes() {
        val estate = api.server.data.estates.single { it.id == "u00065" }
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://usedmansion/detail?bid=${estate.id}")))
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        fun kept() = store.all.map { listOf(it.crossId, it.bid, it.kind, it.name) }
        fun detailHeart() = ArrayList<View>().also { top.window.decorView.findViewsWithText(it, "お気に入り", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        fun registered() = ArrayList<View>().also { top.window.decorView.findViewsWithText(it, "お気に入り登録済み", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
        settle(top) { top.findViewById<View>(R.id.details_kuchikomi_top)?.visibility == View.VISIBLE }
        // what the detail's own heart keeps; tapped again, it drops it
        detailHeart().performClick()
        settle(top)
        val fromDetail = kept()
        detailHeart().performClick()
        settle(top)
        assertEquals(emptyList<Any>(), kept())

        tapFooterHeart(top, on = true)
        assertEquals(fromDetail, kept())
        assertEquals(listOf(estate.id), serverKeeps(top))
        assertTrue(registered())
        // back from the reviews, the toolbar's シェア sends the flat's text
        screenshot(top, "used_flat_back_from_reviews")
        ArrayList<View>().also { top.window.decorView.findViewsWithText(it, top.getString(R.string.content_description_estate_details_button_share),
            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
        val text = shadowOf(top).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("【${estate.name}】") && text.contains(estate.priceLabel))
        val row = listed(top).single()
        assertEquals(estate.id, row.name)
        assertTrue(row.price!!.endsWith("万円"))

        tapFooterHeart(top, on = false)
        assertEquals(emptyList<Any>(), kept())
        assertEquals(emptyList<String>(), serverKeeps(top))
        assertFalse(registered())
        assertEquals(emptyList<PropertyItem>(), listed(top))
    }

    /**
     * 本牧パークII's reviews, opened from its rental detail by link: the footer heart (handed the rental's ad id) keeps
     * the room as the rental detail keeps it, under its property id with its building's name, on the server and in お気に入り
     * with its rent, and the detail's heart then reads お気に入りから削除; tapped again, it drops it from all.
     */
    @Test
    fun rentalFooterHeartKeepsItUnderItsPropertyId() {
        val estate = api.server.data.estates.single { it.id == "p00002" }
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://rent/detail?bid=${estate.id}")))
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        settle(top) { top.findViewById<View>(R.id.details_kuchikomi_top)?.visibility == View.VISIBLE }

        tapFooterHeart(top, on = true)
        assertEquals(listOf(listOf(estate.id, estate.id, estate.id, estate.bk, estate.name)),
            store.all.map { listOf(it.crossId, it.bid, it.displayName, it.kind, it.name) })
        assertEquals(listOf(estate.id), serverKeeps(top))
        assertTrue(detailHeartOn(top))
        val row = listed(top).single()
        assertEquals(estate.id, row.name)
        assertEquals(estate.priceLabel, row.price)

        tapFooterHeart(top, on = false)
        assertEquals(0, store.count())
        assertEquals(emptyList<String>(), serverKeeps(top))
        assertFalse(detailHeartOn(top))
        assertEquals(emptyList<PropertyItem>(), listed(top))
    }

    /** 天満タワー's reviews, opened from its detail by link: their category dropdown lists each category once, also after the footer's request form and Back. */
    @Test
    fun categoryDropdownListsEachCategoryOnceAfterBack() {
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://usedmansion/detail?bid=u00065")))
        fun spinner() = top.findViewById<Spinner>(R.id.kuchikomi_sort_spinner)
        fun categories() = spinner().adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        settle(top) { top.findViewById<View>(R.id.details_kuchikomi_top)?.visibility == View.VISIBLE }
        top.findViewById<View>(R.id.group_kuchikomi_total_comment_label).performClick()
        settle(top) { (spinner()?.adapter?.count ?: 0) > 1 }
        val before = categories()
        assertEquals(listOf("すべてのカテゴリを表示", "お部屋の満足度", "共有施設や設備"), before)

        top.findViewById<View>(R.id.kuchikomi_inquiry_button).performClick()
        settle(top) { top.supportFragmentManager.findFragmentById(R.id.container) is DataRequestFragment }
        assertTrue(top.supportFragmentManager.findFragmentById(R.id.container) is DataRequestFragment)
        top.onBackPressedDispatcher.onBackPressed()
        settle(top) { (spinner()?.adapter?.count ?: 0) > 1 }
        assertEquals(before, categories())
    }

    /** From the detail, opens its reviews, taps the footer heart, which then shows on (orange) or off (grey), and goes back. */
    private fun tapFooterHeart(top: TopActivity, on: Boolean) {
        settle(top) { top.findViewById<View>(R.id.details_kuchikomi_top)?.visibility == View.VISIBLE }
        top.findViewById<View>(R.id.group_kuchikomi_total_comment_label).performClick()
        settle(top) { top.findViewById<View>(R.id.kuchikomi_favorite_image) != null }
        top.findViewById<View>(R.id.favorite_image_button_area).performClick()
        settle(top)
        val icon = top.findViewById<ImageView>(R.id.kuchikomi_favorite_image)
        icon.requestRectangleOnScreen(Rect(0, 0, icon.width, icon.height), true)
        screenshot(top, if (on) "reviews_favourite_on" else "reviews_favourite_off")
        assertEquals(if (on) 0xFFF08000.toInt() else 0xFFAAAAAA.toInt(), (icon.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
        top.onBackPressedDispatcher.onBackPressed()
        settle(top)
    }

    /** Whether the rental detail's heart in the toolbar reads お気に入りから削除 (the room is kept). */
    private fun detailHeartOn(top: TopActivity) = ArrayList<View>().also { top.window.decorView.findViewsWithText(it,
        top.getString(R.string.content_description_estate_details_button_delete_favorite), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.isNotEmpty()

    /** The ids of the buildings the favourites API keeps for this app's nologin-id. */
    private fun serverKeeps(top: TopActivity): List<String> {
        val c = URL(System.getProperty("app.api.baseUrl")!!.trimEnd('/') + "/personal/v2/favorite/buildings").openConnection()
        c.setRequestProperty("nologin-id", FileUtils.getSavedValue(top))
        val kept = JSONObject(c.getInputStream().reader().readText()).getJSONObject("ResultSet").getJSONArray("buildings")
        return (0 until kept.length()).map { kept.getJSONObject(it).let { b -> b.optString("adId").ifEmpty { b.optString("propertyId") } } }
    }

    /** The rows of お気に入り (from the side menu), then back to the detail. */
    private fun listed(top: TopActivity): List<PropertyItem> {
        openDrawerItem(top, "item_favorite")
        val adapter = top.findViewById<ListView>(R.id.bookmark_list).adapter
        val rows = (0 until (adapter?.count ?: 0)).mapNotNull { adapter.getItem(it) as? PropertyItem }.filter { it.rowKind == RowKind.ITEM }
        top.onBackPressedDispatcher.onBackPressed()
        settle(top)
        return rows
    }
}
