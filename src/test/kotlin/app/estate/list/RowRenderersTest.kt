/*
 * Starts the app with LocalApiRule, attaches a TopChildFragment without a view, and asks
 * AdapterFactory for a renderer for each estate kind and display mode. config builds a ListConfig
 * for the saved-condition screen. item builds a PropertyItem whose layout is the kind's type and
 * whose rooms carry the given id in every id and name field. Rendering runs on a fixed 360x640dp
 * xhdpi screen with native graphics, and the main looper is idled after binding so that posted
 * work runs before the assertions.
 */
package app.estate.list

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.estate.ui.PropertyItem
import app.estate.ui.RoomDetail
import jp.co.weltalin.android.realestate.AppStart
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.views.TopChildFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The row renderers of the new-arrival list (AdapterFactory and the EstateListRenderer subclasses) on a started app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RowRenderersTest {
    @get:Rule val api = LocalApiRule()
    private lateinit var top: TopActivity
    private lateinit var fragment: TopChildFragment

    @Before
    fun setUp() {
        top = AppStart.start()
        fragment = TopChildFragment()
        // Added by tag with no container, so the fragment is attached and can host the renderers
        // without a layout of its own.
        top.supportFragmentManager.beginTransaction().add(fragment, "rows").commitNow()
    }

    private fun config(kind: EstateCategory, mode: ListConfig.DisplayMode = ListConfig.DisplayMode.DEFAULT) =
        ListConfig(PageScreen.SAVE_CONDITION).apply {
            articleKind = ArticleKind().apply { code = kind.type }
            this.mode = mode
        }

    private fun item(kind: EstateCategory, vararg roomIds: String) = PropertyItem().apply {
        layout = kind.type
        title = "T-" + kind.name
        // The room count as text, for example "3" for three ids.
        typeLabel = roomIds.size.toString()
        for (id in roomIds) {
            // Each room uses its id in every identifying field, so both the selection keys and the
            // shown text can be checked by that id.
            items.add(RoomDetail().apply { layout = kind.type; name = id; estateId = id; roomName = id; subtitle = id })
        }
    }

    @Test
    fun eachKindGetsItsRowRenderer() {
        fun create(kind: EstateCategory, mode: ListConfig.DisplayMode = ListConfig.DisplayMode.DEFAULT) =
            AdapterFactory.create(fragment, config(kind, mode), null, null, null, null, null)
        assertTrue(create(EstateCategory.LAND) is EstateBuyItemAdapter)
        assertTrue(create(EstateCategory.NEW_APARTMENT) is NewApartmentItemAdapter)
        assertTrue(create(EstateCategory.USED_HOUSE) is BuyWithRoomAdapter)
        assertTrue(create(EstateCategory.USED_APARTMENT) is UsedApartmentListAdapter)
        assertTrue(create(EstateCategory.NEW_HOUSE) is BuyEstateListAdapter)
        // Compared by exact class, not with is, so the default rental mode must get
        // RentalListItemAdapter itself and not a subclass of it.
        assertEquals(RentalListItemAdapter::class, create(EstateCategory.RENTAL)!!::class)
        assertTrue(create(EstateCategory.RENTAL, ListConfig.DisplayMode.MINI) is RentalMiniListAdapter)
    }

    /** Runs [check] with each kind's row renderer (rentals in every display mode) and a parent for its rows. */
    private fun forEachRenderer(check: (EstateCategory, ListConfig.DisplayMode, EstateListRenderer, FrameLayout) -> Unit) {
        val kinds = listOf(EstateCategory.LAND, EstateCategory.NEW_APARTMENT, EstateCategory.USED_HOUSE,
            EstateCategory.USED_APARTMENT, EstateCategory.NEW_HOUSE, EstateCategory.RENTAL)
        for (kind in kinds) {
            val modes = if (kind == EstateCategory.RENTAL) ListConfig.DisplayMode.values().toList() else listOf(ListConfig.DisplayMode.DEFAULT)
            for (mode in modes) {
                // A fresh FrameLayout for each call gives every renderer its own parent; the !!
                // fails the test if a kind gets no renderer.
                check(kind, mode, AdapterFactory.create(fragment, config(kind, mode), null, null, null, null, null)!!, FrameLayout(top))
            }
        }
    }

    @Test
    fun everyKindBindsItsRow() {
        forEachRenderer { kind, mode, renderer, parent ->
            val row = renderer.inflateItemView(parent)
            // Three rooms give the renderers that list rooms several entries to bind; the check is
            // only that a view comes back.
            assertNotNull("$kind $mode", renderer.getItemView(null, item(kind, "r1", "r2", "r3"), 0, row, parent, true))
            // Idles the main looper for each renderer, so work that the binding posted runs, and
            // fails, inside that kind's iteration.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun checkingARoomSelectsItAndASecondTapClearsIt() {
        val config = config(EstateCategory.NEW_HOUSE)
        val renderer = AdapterFactory.create(fragment, config, null, null, null, null, null)!!
        val parent = FrameLayout(top)
        val row = renderer.inflateItemView(parent)
        renderer.getItemView(null, item(EstateCategory.NEW_HOUSE, "h1"), 0, row, parent, true)
        // The item's title T-NEW_HOUSE must appear in nameTextView for this kind.
        assertEquals("T-NEW_HOUSE", row.findViewById<TextView>(R.id.nameTextView).text.toString())
        val check = row.findViewById<View>(R.id.checkboxTextView)
        // The first click adds the room keyed h1 to selectedItems, and the second removes it.
        check.performClick()
        assertTrue(config.selectedItems.containsKey("h1"))
        check.performClick()
        assertFalse(config.selectedItems.containsKey("h1"))
    }

    /** A list reuses row views: a row bound to one listing and then to another shows the one bound last, in every kind's row. */
    @Test
    fun aRecycledRowShowsTheListingBoundLast() {
        // Collects the text of every TextView below the view, depth first, so the check does not
        // depend on each layout's view ids.
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        forEachRenderer { kind, mode, renderer, parent ->
            // the renderers show the building's name from different fields
            fun named(id: String, label: String) = item(kind, id).apply { title = label; name = label; updatedAt = label; owner = label }
            val first = named("a1", "Aハイツ")
            val second = named("b1", "Bハイツ")
            val row1 = renderer.inflateItemView(parent)
            val row2 = renderer.inflateItemView(parent)
            renderer.getItemView(null, first, 0, row1, parent, true)
            renderer.getItemView(null, second, 1, row2, parent, true)
            // Rebinds row2, which last showed B, to the first listing, as a list does when it
            // recycles a view; row1 only makes two rows exist at once.
            renderer.getItemView(null, first, 0, row2, parent, true)
            shadowOf(Looper.getMainLooper()).idle()
            val shown = texts(row2)
            // Passes only if A's name appears and no text still holds B's, so any field left over
            // from the earlier bind fails it.
            assertTrue("$kind $mode: $shown", shown.any { "Aハイツ" in it } && shown.none { "Bハイツ" in it })
        }
    }
}
