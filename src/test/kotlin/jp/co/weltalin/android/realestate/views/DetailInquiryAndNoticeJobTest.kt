package jp.co.weltalin.android.realestate.views

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import app.endpoints.ApiUrls
import app.endpoints.EstateType
import app.util2.FragmentNavigator
import inquiry.InquiryUrlBuilder
import jp.co.weltalin.android.appnativeemg.appnativeemg.EmgWebViewActivity
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import localapi.Estate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** On a detail screen (a used flat's unless named), opened as the lists open it: the document request, the viewing appointment and the emergency notice. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DetailInquiryAndNoticeJobTest {
    @get:Rule val api = LocalApiRule()

    private val estate get() = api.server.data.estates.first { it.bk == EstateType.USED_APARTMENT.code }

    private fun openDetail(top: TopActivity, e: Estate = estate, done: (View) -> Boolean): View {
        val detail = EstateDetailFragment4.newInstance(e.id, e.id, e.bk, e.name)
        FragmentNavigator.replaceFragment(top, detail, null, true)
        settle(top) { detail.view?.let(done) == true }
        return detail.view!!
    }

    /** The request button opens the inquiry form built for this property (a non-release build shows its URL instead of loading it). */
    @Test
    fun requestButtonOpensTheFormOfTheProperty() {
        val top = start()
        openDetail(top) { it.findViewById<View>(R.id.details_used_apart).visibility == View.VISIBLE }
            .findViewById<View>(R.id.details_request_header).performClick()
        settle(top)
        val form = top.supportFragmentManager.findFragmentById(R.id.container) as DataRequestFragment
        val url = ApiUrls.BUY_INQUIRY_INFO_WEB_URL.toString() + "?req[]=" + estate.id
        assertTrue(form.initialUrl, form.initialUrl.startsWith(url) && form.initialUrl.contains("usedmansion"))
        assertTrue(form.view!!.findViewById<TextView>(R.id.webview_debug_info).text.contains(form.initialUrl))
    }

    /** Taps the request header of [e]'s detail (the shared detail layout) and gives the form it opens. */
    private fun requestForm(e: Estate): DataRequestFragment {
        val top = start()
        openDetail(top, e) { it.findViewById<TextView>(R.id.estate_detail_first_price).text.isNotEmpty() }
            .findViewById<View>(R.id.details_request_header).performClick()
        settle(top)
        return top.supportFragmentManager.findFragmentById(R.id.container) as DataRequestFragment
    }

    /** The request header of another kind (land, on the shared detail layout) opens that property's form too. */
    @Test
    fun landRequestHeaderOpensItsForm() {
        val land = api.server.data.estates.first { it.bk == EstateType.LAND.code }
        val form = requestForm(land)
        assertTrue(form.initialUrl, form.initialUrl.startsWith(ApiUrls.BUY_INQUIRY_INFO_WEB_URL.toString() + "?req[]=" + land.id))
    }

    /** A new flat's request header opens the new-flat form. */
    @Test
    fun newFlatRequestHeaderOpensTheNewFlatForm() {
        val flat = api.server.data.estates.first { it.bk == EstateType.NEW_APARTMENT.code }
        val form = requestForm(flat)
        assertTrue(form.initialUrl, form.initialUrl.startsWith(ApiUrls.NEW_INQUIRY_WEB_URL.toString() + "?scdtlreq=dtl_upper&bid=" + flat.id))
    }

    /** The form from a rental's, a used flat's and a house's detail keeps the property its completion page names in 問い合わせ履歴, once; Back shows the detail. */
    @Test
    fun completedFormKeepsThePropertyInInquiryHistory() {
        val top = start()
        val store = (top.application as IntentManager).realEstateManager!!.mapPinStore
        for ((n, id) in listOf("p00030", "u00038", "h00113").withIndex()) {
            val e = api.server.data.estates.first { it.id == id }
            val detail = openDetail(top, e) { it.findViewById<TextView>(R.id.estate_detail_first_price).text.isNotEmpty() }
            detail.findViewById<View>(R.id.details_request_header).performClick()
            settle(top)
            val form = top.supportFragmentManager.findFragmentById(R.id.container) as DataRequestFragment
            val page = "<html><body><!-- app-complete -->\n<input type=\"hidden\" name=\"inquiry_adid\" value=\"${e.adId}\">\n" +
                "<input type=\"hidden\" name=\"inquiry_id\" value=\"100$n\">\n</body></html>"
            form.viewSource(page, form.initialUrl)
            settle(top) { store.count() == n + 1L }
            assertEquals("物件情報はお問い合わせ履歴として保存されます", ShadowToast.getTextOfLatestToast())
            form.viewSource(page, form.initialUrl)
            settle(top)
            assertEquals(listOf(e.adId), store.getAll().map { it.bid }.filter { it == e.adId })
            assertEquals(n + 1L, store.count())
            top.onBackPressedDispatcher.onBackPressed()
            settle(top)
            assertTrue(detail.isShown)
        }
        screenshot(top, "detail_inquiry_back")
    }

    /** Where the property's agent takes viewings, the appointment button opens the reservation page built for it (a non-release build shows its URL instead of loading it). */
    @Test
    fun appointmentButtonOpensTheReservationPage() {
        val top = start()
        val e = api.server.data.estates.first { it.bk == EstateType.USED_APARTMENT.code && it.city.code in api.server.data.viewing }
        val button = openDetail(top, e) { it.findViewById<View>(R.id.details_used_apart).visibility == View.VISIBLE }
            .findViewById<View>(R.id.details_reserve_header)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        settle(top)
        screenshot(top, "appointment")
        val page = top.supportFragmentManager.findFragmentById(R.id.container) as AppointmentWebFragment
        assertEquals(ApiUrls.BUY_INQUIRY_RESERVE_WEB_URL.toString() + e.id + "&" + InquiryUrlBuilder.getUtmParam(e.bk), page.initialUrl)
        assertTrue(page.view!!.findViewById<TextView>(R.id.webview_debug_info).text.contains(page.initialUrl))
    }

    /** The server's emergency notices (earthquake, tsunami, article) show with the data's texts and each opens its page; once closed they stay hidden until newer ones come. */
    @Test
    fun emergencyNoticeShowsUntilClosed() {
        val top = start()
        val (quake, tsunami, article) = listOf("EMG", "EMG2", "EMG3").map { k -> api.server.data.emergency.first { it[0] == k } }
        val ids = listOf(R.id.emg1, R.id.emg2, R.id.emg3)
        val shown = { v: View -> ids.all { v.findViewById<View>(it).visibility == View.VISIBLE } }
        val cards = openDetail(top, done = shown).let { d -> ids.map { d.findViewById<View>(it) } }
        fun text(card: Int, id: Int) = cards[card].findViewById<TextView>(id).text.toString()
        assertEquals(listOf(quake[3], quake[4], quake[5], article[3], article[4], article[5], top.getString(R.string.emg3_link)),
            listOf(text(0, R.id.seismicIntensity), text(0, R.id.area), text(0, R.id.text), text(2, R.id.title), text(2, R.id.heading), text(2, R.id.article), text(2, R.id.link)))
        // the earthquake's and the tsunami's map image, loaded from the server
        fun maps() = cards.take(2).map { it.findViewById<ImageView>(R.id.imageView).drawable }
        settle(top) { maps().all { it != null } }
        assertTrue(maps().all { it != null })
        screenshot(top, "emergency_notice")
        listOf(cards[0] to quake, cards[1] to tsunami, cards[2].findViewById<View>(R.id.img3_root) to article).forEach { (card, e) ->
            card.performClick()
            val page = Robolectric.buildActivity(EmgWebViewActivity::class.java, shadowOf(top).nextStartedActivity).setup().get()
            assertEquals(api.server.baseUrl + e.last(), shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        cards.forEach { it.findViewById<View>(R.id.closeButton).performClick(); assertEquals(View.GONE, it.visibility) }
        val again = openDetail(top, done = shown)
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), ids.map { again.findViewById<View>(it).visibility })
    }
}
