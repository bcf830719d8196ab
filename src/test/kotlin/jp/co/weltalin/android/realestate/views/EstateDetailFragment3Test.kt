package jp.co.weltalin.android.realestate.views

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.endpoints.EstateType
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J15: a used flat's detail screen, opened the way the lists open it, shows what the local API server answers. */
@RunWith(RobolectricTestRunner::class)
class EstateDetailFragment3Test {
    @get:Rule val api = LocalApiRule()

    @Test
    fun usedFlatDetailShowsTheServersListing() {
        val estate = api.server.data.estates.first { it.bk == EstateType.USED_APARTMENT.code }
        val activity = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        val fragment = EstateDetailFragment4.newInstance(estate.id, estate.id, estate.bk, estate.name)
        assertTrue(fragment is EstateDetailFragment3)
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()

        // The sections are revealed once all of them are bound from the answer.
        val root = fragment.view!!
        val sections = root.findViewById<View>(R.id.details_used_apart)
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (sections.visibility == View.VISIBLE) break
            Thread.sleep(50)
        }
        assertEquals(View.VISIBLE, sections.visibility)
        assertEquals(estate.name, root.findViewById<TextView>(R.id.details_estate_name).text.toString())
        val company = root.findViewById<View>(R.id.details_estate_company).findViewById<TextView>(R.id.estate_details_company_name)
        assertEquals("ローカル不動産" + estate.city.name + "店", company.text.toString())
    }
}
