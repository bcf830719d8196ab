/*
 * Runs under Robolectric with LocalApiRule serving the data, and drives the app's own services,
 * request builders and parsers against that server. rentPage runs RentPropsApiService for one
 * offset and waits with settle until either callback has fired; it returns the structure ids and
 * the total, or an empty list and -1 on error. The rental test builds its expected counts from
 * api.server.data rather than from fixed numbers.
 */
package app.api

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import app.alert.json.AlertJsonMapper
import app.alert.json.ConditionApiService
import app.endpoints.ApiUrls
import app.endpoints.EstateCategory
import app.endpoints.SearchKindType
import app.listing.ResultCallback3
import app.listing2.OrderDraft
import app.listing2.SearchCondition
import app.telvavia.DeeplinkErrorFragment
import app.util2.SearchConditionUtil
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager.SendType
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.views.RentalDetailFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The local API server asked as the app asks it (its services, request builders and parsers): answers follow the request. */
@RunWith(RobolectricTestRunner::class)
class ApiFamiliesTest {
    @get:Rule val api = LocalApiRule()
    /**
     * A getter, so every use casts the current Robolectric application; the tests change the
     * search state on this object between requests.
     */
    private val app get() = RuntimeEnvironment.getApplication() as IntentManager

    private fun rentPage(offset: Int): Pair<List<String?>, Int> {
        var got: Pair<List<String?>, Int>? = null
        RentPropsApiService(app, object : ResultCallback3<List<OrderDraft>> {
            // Maps each OrderDraft to its built structureId; a null total on success makes the !!
            // throw inside the callback.
            override fun onSuccess(items: List<OrderDraft>?, total: Int?, rawJson: JSONObject?) { got = items!!.map { it.build().structureId } to total!! }
            // -1 sets got, so settle stops waiting and the count assertion fails instead of
            // hanging.
            override fun onError(result: OkHttpCommonManager.Result?) { got = emptyList<String>() to -1 }
        }).execute(offset)
        // Waits until one of the two callbacks has set got.
        settle { got != null }
        return got!!
    }

    /** Search: the rental list of the condition the app holds, a building a row, 15 a page. */
    @Test
    fun rentListNarrowsByAreaAndPages() {
        // Expected counts come from the server's estates with bk "7", counted per distinct
        // building because the list shows one row per building.
        val rentals = api.server.data.estates.filter { it.bk == "7" }
        app.articleKind = ArticleKind().apply { code = EstateCategory.RENTAL.type }
        app.searchKind = SearchKindType.SEARCH_AREA.searchKind
        val (first, total) = rentPage(0)
        // Offset 15 is the second page at 15 rows a page. The pages together must hold every
        // building exactly once, which holds only while the seeded total is 30 or fewer.
        val (second, _) = rentPage(15)
        assertEquals(rentals.map { it.building }.distinct().size, total)
        assertEquals(total, (first + second).distinct().size)
        // Setting the prefecture narrows the next request; only the total of page 0 is compared.
        app.prefecture = Prefecture("13", "東京都")
        assertEquals(rentals.filter { it.city.pref.code == "13" }.map { it.building }.distinct().size, rentPage(0).second)
        // Cities narrow further, and the expected count filters by city code 13101 alone.
        app.cities = mutableListOf(Cities().apply { code = "13101" })
        assertEquals(rentals.filter { it.city.code == "13101" }.map { it.building }.distinct().size, rentPage(0).second)
    }

    /** Detail: a link to a property the server does not know ends in the app's "listing ended" notice. */
    @Test
    fun unknownPropertyLinkTellsItHasEnded() {
        // Both hosts open a link with the unknown id x0. The rental link must land on
        // RentalDetailFragment, the other on DeeplinkErrorFragment, and both must show the same
        // ended notice.
        for ((host, screen) in listOf("rent" to RentalDetailFragment::class.java, "used_mansion" to DeeplinkErrorFragment::class.java)) {
            val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://$host/detail?bid=x0")))
            // Waits until a dialog is showing, because the notice appears only after the lookup
            // has answered.
            settle(top) { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertTrue(host, screen.isInstance(top.supportFragmentManager.findFragmentById(R.id.container)))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("この物件の掲載は終了しました。", dialog.findViewById<android.widget.TextView>(android.R.id.message).text.toString())
            // Dismissed so that, in the next pass, settle waits for a new dialog instead of
            // passing on this one at once.
            dialog.dismiss()
        }
    }

    /**
     * Sends straight to the alert endpoint, with the body given as a content type and text pair;
     * the !! calls make a missing answer or a non-JSON answer throw.
     */
    private fun send(method: SendType, body: JSONObject? = null) = OkHttpCommonManager("test").executeWithMethod(OkHttpCommonManager.RequestParam().apply {
        url = ApiUrls.MY_ALERT_API_URL.findEndpoint().url
        bodies = body?.let { arrayOf("application/json; charset=utf-8", it.toString()) }
    }, method)!!.json!!

    /** Alerts (nobody is logged in, so no screen sends them): what the app's builders send is kept, changed and removed. */
    @Test
    fun alertsFollowWhatTheAppSends() {
        // Two conditions, 7/c1 and 4/c2; cityName carries the id, which the server returns as the
        // id field of each added alert.
        val conditions = listOf("7" to "c1", "4" to "c2").map { (kind, id) -> SearchCondition().apply { articleKind = ArticleKind().apply { code = kind }; cityName = id } }
        val added = ConditionApiService.parseConditionMaps(send(SendType.SEND_POST, AlertJsonMapper.buildDeliveryJson(conditions, app)))
        assertEquals(setOf("7/c1", "4/c2"), added.map { "${it["table"]}/${it["id"]}" }.toSet())
        // Only the first added alert is updated, so the parsed details must be keyed by exactly
        // its alertId.
        val changed = AlertJsonMapper.parseAlertDetails(send(SendType.SEND_PUT, AlertJsonMapper.buildAlertParamsJson(added.take(1), app)))
        assertEquals(setOf(added[0]["alertId"]), changed.keys)
        // The delivery mask the server reports must equal the one the app computes itself.
        assertEquals(SearchConditionUtil.getMyAlertCode(app), ConditionApiService.getDeliveryMask(send(SendType.SEND_GET)))
        // Deletes the alert whose id is c1 by its alertId, so the final listing holds only 4/c2.
        send(SendType.SEND_DELETE, AlertJsonMapper.buildAlertListJson(added.filter { it["id"] == "c1" }.map { it["alertId"]!! }))
        assertEquals(listOf("4/c2"), AlertJsonMapper.parseAlerts(send(SendType.SEND_GET)).map { "${it.articleKind.code}/${it.cityName}" })
    }
}
