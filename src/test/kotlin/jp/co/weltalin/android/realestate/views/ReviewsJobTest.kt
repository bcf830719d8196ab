package jp.co.weltalin.android.realestate.views

import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.EstateType
import app.util2.FragmentNavigator
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J17: the reviews of a used flat's building, opened from the review block of its detail screen; its favourite icon shows off, then on. */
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
        val icon = top.findViewById<ImageView>(R.id.kuchikomi_favorite_image)
        icon.requestRectangleOnScreen(Rect(0, 0, icon.width, icon.height), true)
        screenshot(top, "reviews_favourite_off")
        val off = (icon.drawable as BitmapDrawable).bitmap.getPixel(0, 0)
        top.findViewById<View>(R.id.favorite_image_button_area).performClick()
        settle(top)
        screenshot(top, "reviews_favourite_on")
        assertNotEquals(off, (icon.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
    }
}
