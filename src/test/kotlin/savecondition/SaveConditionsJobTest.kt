package savecondition

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.search.SearchCondition as StoredCondition
import app.search4.NoticeTexts
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.RentalDetailFragment
import jp.co.weltalin.android.realestate.views.screenshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Saved conditions shown from the side menu, each tab with its new-arrival count from the local server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SaveConditionsJobTest {
    @get:Rule val api = LocalApiRule()

    /** Stores a condition as the save button does, last searched at [searched] (ms). */
    private fun save(top: TopActivity, json: String, searched: Long): String {
        val time = searched.toString()
        val stored = StoredCondition().apply { conditionJson = json; lineName = time; stationName = time; mapType = time }
        (top.application as IntentManager).realEstateManager!!.searchConditionStore.insert(stored)
        return stored.saveName!!
    }

    private fun screen(top: TopActivity) = top.supportFragmentManager.findFragmentById(R.id.container) as SaveConditionsV2Fragment

    /** A rental condition last searched a year ago: its tab shows the listings opened since then as new. */
    @Test
    fun savedConditionShowsItsNewArrivalCount() {
        val top = start()
        val key = save(top, """{"articleKind":{"Code":"7","Name":"賃貸"},"prefecture":{"Code":"13","Name":"東京都"},"saveName":{"Name":"東京都"}}""",
            System.currentTimeMillis() - 400L * 24 * 3600 * 1000)
        openDrawerItem(top, "item_save_condition")
        val count = top.findViewById<TextView>(R.id.text_count_new_arrival)
        settle(top) { count.text.toString().toIntOrNull()?.let { it > 0 } == true }
        // it opens with no retry dialog, under the lottery campaign's banner, which opens the link the campaign API gives
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == NoticeTexts.networkRetry })
        val banner = top.findViewById<View>(R.id.saved_condition_header_banner)
        settle(top) { banner.visibility == View.VISIBLE }
        banner.performClick()
        assertEquals(api.server.baseUrl + api.server.data.campaigns[0][3], shadowOf(top).nextStartedActivity.dataString)
        assertEquals(key, screen(top).viewModel.getSelectedName())
        assertEquals("東京都", top.findViewById<TextView>(R.id.tab_title).text.toString())
        assertTrue(count.text.toString().toInt() > 0)
        // the tab's badge counts the new rooms, the content the new buildings
        val badge = top.findViewById<TextView>(R.id.tab_badge).text.toString()
        assertTrue(badge.toInt() >= count.text.toString().toInt())
        // a new rental's row starts with its building name and shows its rent
        val arrivals = top.findViewById<RecyclerView>(R.id.save_condition_new_arrival_list)
        settle(top) { arrivals.childCount > 0 }
        val firstRow = (arrivals.getChildAt(0) as TextView).text.toString()
        assertTrue(api.server.data.estates.any { it.bk == "7" && firstRow.startsWith(it.name) })
        assertTrue(firstRow, firstRow.contains("万円"))

        // the link under the first new arrivals opens the whole new-arrival list
        val link = top.getString(R.string.save_condition_new_arrival_link)
        val rows = top.findViewById<RecyclerView>(R.id.save_condition_new_arrival_list)
        rows.scrollToPosition(rows.adapter!!.itemCount - 1)
        settle()
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == link }.performClick()
        settle(top) { (top.supportFragmentManager.findFragmentById(R.id.container) as? EstateListNewArrivalFragment)?.adapter?.itemCount ?: 0 > 1 }
        screenshot(top, "new_arrivals")
        val list = top.supportFragmentManager.findFragmentById(R.id.container) as EstateListNewArrivalFragment
        assertTrue(list.adapter.itemCount > 1)
        // its header counts the same new rooms as the tab's badge
        assertTrue(top.findViewById<TextView>(R.id.section_count_label).text.endsWith("/${badge}件)"))
    }

    /** A tab's research link, shown while its new arrivals fit one page, gives way to the new-arrival link once more than a page has arrived. */
    @Test
    fun researchLinkGoesWhenMoreThanAPageArrives() {
        val top = start()
        val json = """{"articleKind":{"Code":"7","Name":"賃貸"},"prefecture":{"Code":"13","Name":"東京都"}}"""
        val key = save(top, json, System.currentTimeMillis() - 24L * 3600 * 1000)
        openDrawerItem(top, "item_save_condition")
        val content = screen(top).getTabFragmentsFor(screen(top)).single()
        fun rows() = content.viewModel.rowsLive.value.orEmpty()
        fun items() = rows().count { it.type == SaveConditionContentV2ViewModel.RowType.NewArrivalItem }
        settle(top) { rows().lastOrNull()?.type == SaveConditionContentV2ViewModel.RowType.ResearchLink }
        val few = items()
        assertTrue(few in 1..10)
        // the same condition, now last searched a year ago, has more new arrivals than one page shows
        save(top, json, System.currentTimeMillis() - 400L * 24 * 3600 * 1000)
        content.loadConditionDefault(key)
        settle(top) { items() > few }
        val list = top.findViewById<RecyclerView>(R.id.save_condition_new_arrival_list)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle()
        val last = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }.last()
        assertEquals(top.getString(R.string.save_condition_new_arrival_link), last)
    }

    /** The new-arrival list's first page fails offline and its retry dialog is cancelled; back in the app online, the list shows its rows. */
    @Test
    fun newArrivalListShowsOnReturnAfterACancelledFirstPage() {
        val top = start()
        save(top, """{"articleKind":{"Code":"7","Name":"賃貸"},"prefecture":{"Code":"13","Name":"東京都"},"saveName":{"Name":"東京都"}}""",
            System.currentTimeMillis() - 400L * 24 * 3600 * 1000)
        openDrawerItem(top, "item_save_condition")
        val link = top.getString(R.string.save_condition_new_arrival_link)
        val rows = top.findViewById<RecyclerView>(R.id.save_condition_new_arrival_list)
        fun linkRow() = (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.firstOrNull { it.text == link }
        settle(top) { rows.adapter?.itemCount ?: 0 > 0 }
        rows.scrollToPosition(rows.adapter!!.itemCount - 1)
        settle(top) { linkRow() != null }
        fun retry() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == NoticeTexts.networkRetry } as? AlertDialog
        System.setProperty("app.api.baseUrl", "http://127.0.0.1:1") // offline
        linkRow()!!.performClick()
        settle(top) { retry() != null }
        System.setProperty("app.api.baseUrl", api.server.baseUrl)
        // the count's retry dialog, then the list's own: both cancelled, so the list is hidden
        repeat(2) { retry()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); settle(top) { retry() != null } }
        val shown = { top.findViewById<RecyclerView>(R.id.recycler_view).isShown }
        assertFalse(shown())
        // the user leaves the app and comes back: the list pauses and resumes
        val list = top.supportFragmentManager.findFragmentById(R.id.container) as EstateListNewArrivalFragment
        listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED).forEach { top.supportFragmentManager.beginTransaction().setMaxLifecycle(list, it).commitNow() }
        settle(top) { list.adapter.itemCount > 1 }
        assertTrue(list.adapter.itemCount > 1)
        assertTrue(shown())
    }

    /** A new rental's row in 大阪市北区 (天満コート, several rooms) opens the room whose rent it shows; Back returns to the tab. */
    @Test
    fun newRentalRowOpensTheRoomItShows() {
        val top = start()
        save(top, """{"articleKind":{"Code":"7","Name":"賃貸"},"prefecture":{"Code":"27","Name":"大阪府"},"lstCities":[{"Code":"27127","Name":"大阪市北区"}]}""",
            System.currentTimeMillis() - 400L * 24 * 3600 * 1000)
        openDrawerItem(top, "item_save_condition")
        val arrivals = top.findViewById<RecyclerView>(R.id.save_condition_new_arrival_list)
        fun courtRow() = (0 until arrivals.childCount).map { arrivals.getChildAt(it) as TextView }.firstOrNull { it.text.startsWith("天満コート ") }
        settle(top) { courtRow() != null }
        val row = courtRow()!!
        val shown = row.text.toString()
        row.performClick()
        val detail = { top.supportFragmentManager.findFragmentById(R.id.container) as? RentalDetailFragment }
        settle(top) { detail()?.loadedEstate != null }
        screenshot(top, "new_rental_detail")
        val room = api.server.data.estates.first { it.id == detail()!!.estateBid }
        assertEquals("天満コート", room.name)
        assertTrue("$shown opened ${room.id}", shown.contains(" ${room.priceLabel}"))
        assertEquals(room.priceLabel, top.findViewById<TextView>(R.id.estate_detail_first_price).text.toString())
        top.onBackPressedDispatcher.onBackPressed()
        settle(top) { top.supportFragmentManager.findFragmentById(R.id.container) is SaveConditionsV2Fragment }
    }

    /** Deleting a tab selects the one after it, or the one before when it was the last. */
    @Test
    fun deletingAConditionSelectsTheNextTab() {
        val top = start()
        val keys = listOf("13", "14", "27").map { save(top, """{"articleKind":{"Code":"4"},"prefecture":{"Code":"$it"}}""", System.currentTimeMillis()) }
        openDrawerItem(top, "item_save_condition")
        val viewModel = screen(top).viewModel
        val order = viewModel.getRows().value!!.map { it.uniqueKey }
        assertEquals(keys.toSet(), order.toSet())

        screen(top).selectTab(viewModel.getRows().value!![1])
        settle()
        top.findViewById<android.view.View>(R.id.save_condition_delete).performClick()
        settle()
        assertEquals(order[2], viewModel.getSelectedName())
        top.findViewById<android.view.View>(R.id.save_condition_delete).performClick()
        settle()
        assertEquals(order[0], viewModel.getSelectedName())
        assertEquals(listOf(order[0]), viewModel.getRows().value!!.map { it.uniqueKey })
    }
}
