package jp.co.weltalin.android.realestate.views

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.EstateType
import app.search4.PropertyCodes
import app.telvavia.VideoFullscreenFragment
import app.util2.EstateTextFormatter
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.yvp.player.YvpPlayer
import localapi.Estate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Each kind's detail, opened from the start by the app's detail link (DeepLinkHandler calls
 * EstateDetailFragment4.newInstance and FragmentNavigator as the list rows do), shows the local API
 * server's data; a new apartment's appeal video opens in the fullscreen player.
 */
@RunWith(RobolectricTestRunner::class)
class DetailScreensTest {
    /**
     * The rule's server serves the data that every expectation below is read from, so each test
     * compares the screen with the same objects the app received.
     */
    @get:Rule val api = LocalApiRule()

    /**
     * Returns the first estate of the kind in data-set order. first throws NoSuchElementException
     * if the data holds none of that kind.
     */
    private fun estate(type: EstateType) = api.server.data.estates.first { it.bk == type.code }

    /**
     * Gives an empty string while the name view is absent or blank, so the same call serves as
     * open's readiness check.
     */
    private fun name(top: TopActivity) = top.findViewById<TextView>(R.id.details_estate_name)?.text?.toString() ?: ""

    private fun open(host: String, estate: Estate): TopActivity {
        // The host selects the kind's route (rent, newmansion, usedmansion, usedhouse, newhouse,
        // land below) and bid selects the property. Each call starts a new activity.
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://$host/detail?bid=${estate.id}")))
        // Waits only until the name shows; sections filled later by other requests need a settle
        // of their own.
        settle(top) { name(top).isNotEmpty() }
        return top
    }

    /**
     * Null until a fragment is in the container. Tests check its class to tell which detail
     * implementation handled the link.
     */
    private fun screen(top: TopActivity) = top.supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun rentalDetailShowsTheOtherRoomsOfItsBuilding() {
        // Takes the first building that has at least two rentals, so the same-building list cannot
        // be empty; groupBy keeps data order, so the shown room is the first of that building.
        val estate = api.server.data.estates.filter { it.bk == EstateType.RENTAL.code }.groupBy { it.building }.values.first { it.size > 1 }.first()
        // The expected row count leaves out the shown room itself: a building with three rentals
        // gives 2.
        val others = api.server.data.estates.count { it.bk == EstateType.RENTAL.code && it.building == estate.building && it.id != estate.id }
        val top = open("rent", estate)
        // The same-building section is filled after the name shows, so the test waits for its
        // visibility on its own.
        settle(top) { top.findViewById<View>(R.id.details_same_building).visibility == View.VISIBLE }
        assertTrue(screen(top) is RentalDetailFragment)
        assertEquals(estate.name, name(top))
        assertEquals(others, top.findViewById<RecyclerView>(R.id.details_same_building_list).adapter!!.itemCount)
        assertEquals("専有面積：" + estate.areaLabel, top.findViewById<TextView>(R.id.estate_detail_first_1_1).text.toString())
        // The layout code is mapped through the same PropertyCodes table the app uses, so the
        // expected text follows the table rather than a literal.
        assertEquals("間取り：" + PropertyCodes.getFloorPlanTypes()[estate.layoutCode], top.findViewById<TextView>(R.id.estate_detail_first_1_2).text.toString())
    }

    /** 同じ建物の他の部屋: each of p00021's cards (the 5階 7.3万円 2K one p00029) opens its own room's detail, and Back returns to p00021. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun rentalOtherRoomCardsOpenTheirRooms() {
        // single fails when p00021 appears zero times or more than once in the data.
        val home = api.server.data.estates.single { it.id == "p00021" }
        val top = open("rent", home)
        // The list is looked up again on each call, because the detail shown after Back need not
        // be the view found first.
        fun list() = top.findViewById<RecyclerView>(R.id.details_same_building_list)
        settle(top) { (list().adapter?.itemCount ?: 0) > 0 }
        screenshot(top.findViewById<View>(R.id.details_same_building), "rental_other_rooms")
        // The expected rooms are the same kind and building as p00021, with p00021 itself excluded
        // by equality.
        val rooms = api.server.data.estates.filter { it.bk == home.bk && it.building == home.building && it != home }
        // Visits every card by adapter position. It opens the card's room, returns with Back, and
        // keeps the card's texts paired with the id of the room that opened.
        val opened = (0 until list().adapter!!.itemCount).map { i ->
            list().scrollToPosition(i)
            // RecyclerView binds only rows near the viewport, so after scrolling the test waits
            // until position i has a view holder.
            settle(top) { list().findViewHolderForAdapterPosition(i) != null }
            val card = list().findViewHolderForAdapterPosition(i)!!.itemView
            val texts = listOf(R.id.same_building_properties_floor_num, R.id.same_building_properties_price, R.id.same_building_properties_roomlayout).map { card.findViewById<TextView>(it).text.toString() }
            card.performClick()
            // Matching on the class alone would accept the old p00021 fragment. The wait therefore
            // needs a different bid and a loaded estate.
            settle(top) { (screen(top) as? RentalDetailFragment)?.takeIf { it.estateBid != home.id }?.loadedEstate != null }
            val room = (screen(top) as RentalDetailFragment).estateBid
            assertNotEquals("$texts opened no room", home.id, room)
            top.onBackPressedDispatcher.onBackPressed()
            // p00021 must be back with a filled list before the next position is looked up;
            // otherwise the next scroll would act on a stale or empty list.
            settle(top) { (screen(top) as? RentalDetailFragment)?.estateBid == home.id && (list()?.adapter?.itemCount ?: 0) > 0 }
            assertEquals(home.id, (screen(top) as RentalDetailFragment).estateBid)
            texts to room
        }
        // The expected order is by floor, so the adapter must list rooms from the lowest floor up.
        // Each entry is floor, rent and layout label, paired with the id.
        assertEquals(rooms.sortedBy { it.floor }.map { listOf("${it.floor}階", it.priceLabel, PropertyCodes.getFloorPlanTypes()[it.layoutCode]) to it.id }, opened)
        // One known card is checked against literal text, so formatting is tested apart from the
        // data's own labels.
        assertTrue(listOf("5階", "7.3万円", "2K") to "p00029" in opened)
    }

    @Test
    fun newApartmentDetailComesFromTheNewApartmentApi() {
        val estate = estate(EstateType.NEW_APARTMENT)
        val top = open("newmansion", estate)
        // New apartments open NewApartmentDetailFragment rather than the shared detail classes.
        assertTrue(screen(top) is NewApartmentDetailFragment)
        assertEquals(estate.name, name(top))
        assertEquals(estate.priceLabel, top.findViewById<TextView>(R.id.estate_detail_first_price).text.toString())
        // its images in the appearance pager, two a page
        assertEquals("1/" + (estate.imageCount + 1) / 2, top.findViewById<TextView>(R.id.details_appearance_count).text.toString())
    }

    @Test
    fun usedFlatDetailShowsTheServersListing() {
        val estate = estate(EstateType.USED_APARTMENT)
        val top = open("usedmansion", estate)
        // A used flat's link is handled by EstateDetailFragment3, and its used-apartment block
        // must be visible.
        assertTrue(screen(top) is EstateDetailFragment3)
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.details_used_apart).visibility)
        assertEquals(estate.name, name(top))
        // The company name is looked up inside the company block, so a view with the same id
        // elsewhere cannot match.
        val company = top.findViewById<View>(R.id.details_estate_company).findViewById<TextView>(R.id.estate_details_company_name)
        // The expected agent name is built from the estate's city name, the way the local data
        // names agents.
        assertEquals("ローカル不動産" + estate.city.name + "店", company.text.toString())
        // the table's 築年月 cell: the age with the server's new/used division
        val age = EstateTextFormatter.formatBuildYears(estate.years.toString(), if (estate.years <= 1) "1" else "2")
        // The table cell is found by text across the whole window. FIND_VIEWS_WITH_TEXT also
        // matches longer texts that contain the age, so the next check requires an exact match.
        val cells = ArrayList<View>().also { top.window.decorView.findViewsWithText(it, age, View.FIND_VIEWS_WITH_TEXT) }
        assertTrue(age, cells.any { (it as TextView).text.toString() == age })
    }

    /** The texts of the match rows' cells (name or price, by view id) in a section of the detail. */
    private fun cells(v: View, id: Int): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { cells(v.getChildAt(it), id) }
        else listOfNotNull((v as? TextView)?.takeIf { it.id == id && it.text.isNotEmpty() }?.text?.toString())

    /** 同じマンションの他の物件: a used flat's detail lists the other flats of its building, not itself. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun usedFlatDetailListsTheOtherFlatsOfItsBuilding() {
        // Takes the first used-flat building with two or more flats. flats[1] is opened so that
        // the building's first flat is among the others listed.
        val flats = api.server.data.estates.filter { it.bk == EstateType.USED_APARTMENT.code }.groupBy { it.building }.values.first { it.size > 1 }
        val top = open("usedmansion", flats[1])
        val section = top.findViewById<ViewGroup>(R.id.details_estate_match_structure)
        // The section stays hidden until its data arrives, so the test waits for it to become
        // visible.
        settle(top) { section.visibility == View.VISIBLE }
        screenshot(section, "used_flat_same_building")
        // The actual list is every price1 cell followed by every price2 cell. The expected list is
        // the building's other flats in data order, so the shown flat's own price must not appear.
        assertEquals(flats.filter { it != flats[1] }.map { it.priceLabel }, cells(section, R.id.details_estate_recent_price1) + cells(section, R.id.details_estate_recent_price2))
    }

    /** この物件を見た人が見ている物件: a used flat's detail shows the server's nearest used flats. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun usedFlatDetailShowsNearbyFlatsOthersViewed() {
        val estate = estate(EstateType.USED_APARTMENT)
        val top = open("usedmansion", estate)
        val section = top.findViewById<ViewGroup>(R.id.details_estate_match_history)
        settle(top) { section.visibility == View.VISIBLE }
        screenshot(section, "used_flat_history")
        // near is the data's distance measure. minBy picks the used flat closest to the shown one,
        // excluding it, and throws if no other flat exists.
        val nearest = api.server.data.estates.filter { it.bk == estate.bk && it != estate }.minBy { it.near(estate.lat, estate.lon) }
        // The nearest flat must be the first name in the section, so the server's order is
        // checked, not only membership.
        assertEquals(nearest.name, cells(section, R.id.details_estate_recent_name1).first())
    }

    @Test
    fun housesAndLandComeFromTheBuyDetailApi() {
        // Each pair opens one kind by its host. Every link must end with that estate's name in the
        // name view.
        for ((host, type) in listOf("usedhouse" to EstateType.USED_HOUSE, "newhouse" to EstateType.NEW_HOUSE, "land" to EstateType.LAND)) {
            val estate = estate(type)
            val top = open(host, estate)
            // The host is the assertion message, so a failure names the kind that broke.
            assertEquals(host, estate.name, name(top))
        }
    }

    /** Each kind's detail opened by link titles the toolbar with the property's name. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun detailTitlesTheToolbarWithItsName() {
        for ((host, type) in listOf("rent" to EstateType.RENTAL, "newmansion" to EstateType.NEW_APARTMENT, "usedhouse" to EstateType.USED_HOUSE, "land" to EstateType.LAND)) {
            val estate = estate(type)
            val top = open(host, estate)
            // !! fails if the activity has no support action bar. The title must be the property's
            // name, not a fixed screen title.
            assertEquals(host, estate.name, top.supportActionBar!!.title.toString())
            screenshot(top, "detail_title_$host")
        }
    }

    /** The used flat's right cells under the price (修繕積立金, 築年月) and the button row's お気に入り share their rows with the left ones. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun usedFlatPriceRowsShowBothCells() {
        val top = open("usedmansion", estate(EstateType.USED_APARTMENT))
        val cells = listOf(R.id.estate_detail_first_1_2, R.id.estate_detail_first_2_2, R.id.details_favorite_button_header).map { top.findViewById<View>(it) }
        // Widths are known only after layout, so the test waits until every cell has a positive
        // width.
        settle(top) { cells.all { it.width > 0 } }
        screenshot(top, "usedflat_price_rows")
        // lineCount at most two catches a text squeezed into a column too narrow for it. The
        // favourite button is not a TextView, so only its width is checked.
        for (cell in cells) assertTrue("${cell.id}", cell.width > 0 && (cell !is TextView || cell.lineCount <= 2))
    }

    /** A photo sits in the pager of its caption's kind (the 室内 pager shows the 室内 photo). */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun interiorPagerShowsTheInteriorPhoto() {
        // The test needs a used house with exactly four images; first throws if the data has none.
        val estate = api.server.data.estates.first { it.bk == EstateType.USED_HOUSE.code && it.imageCount == 4 }
        val top = open("usedhouse", estate)
        val pager = top.findViewById<android.view.ViewGroup>(R.id.details_interior_image_view)
        // The pager gets its pages after the images load, so the test waits for its first child.
        settle(top) { pager.childCount > 0 }
        screenshot(top.findViewById<View>(R.id.details_interior_image_layout), "usedhouse_interior_pager")
        // The left caption of the pager's first page names the photo's kind.
        assertEquals("室内", pager.getChildAt(0).findViewById<TextView>(R.id.estate_details_environment_name_left).text.toString())
    }

    /** A rental's detail shows its photos in the appearance pager, two a page, and the arrow pages on. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rentalDetailPagesThroughItsPhotos() {
        val top = open("rent", api.server.data.estates.single { it.id == "p00030" })
        val photos = top.findViewById<View>(R.id.details_appearance_image_layout)
        val count = top.findViewById<TextView>(R.id.details_appearance_count)
        // A plain settle runs pending work; the photo block must be visible without a further
        // condition.
        settle(top)
        assertEquals(View.VISIBLE, photos.visibility)
        screenshot(photos, "rental_photos_page1")
        // This rental's photos fill two pages, two photos a page.
        assertEquals("1/2", count.text.toString())
        // The right arrow moves the pager one page on, which the counter shows as 2/2.
        top.findViewById<View>(R.id.details_appearance_image_right_arrow).performClick()
        settle(top)
        screenshot(photos, "rental_photos_page2")
        assertEquals("2/2", count.text.toString())
        // Both arrows are drawn (the decoded bitmap was null)
        for (id in listOf(R.id.details_appearance_image_left_arrow, R.id.details_appearance_image_right_arrow))
            // Each arrow must be shown and backed by a BitmapDrawable that holds a bitmap. Any
            // other drawable, or none, makes bitmap() return null.
            assertTrue("$id", top.findViewById<View>(id).isShown && bitmap(top.findViewById(id)) != null)
    }

    /**
     * Returns null when the drawable is not a BitmapDrawable, so a non-null result also checks the
     * drawable's type.
     */
    private fun bitmap(v: ImageView) = (v.drawable as? BitmapDrawable)?.bitmap

    /** A rental's and a used flat's share button and review block show their icons, the used flat's 周辺地図 button too. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun detailButtonsAndReviewBlockShowTheirIcons() {
        for ((host, id) in listOf("rent" to "p00030", "usedmansion" to "u00038")) {
            val top = open(host, api.server.data.estates.single { it.id == id })
            // Each entry pairs a container with the icon inside it. The review icon has the same
            // id in both review blocks, and 周辺地図 is added only for the used flat.
            val places = listOf(R.id.details_share_button to R.id.details_share_button_icon, R.id.details_kuchikomi_top to R.id.kuchikomi_image,
                R.id.details_kuchikomi_middle to R.id.kuchikomi_image) + if (host == "usedmansion") listOf(R.id.details_estate_neighboring_maps_button to R.id.details_request_button_icon) else emptyList()
            // findViewById is scoped to each container so that the two kuchikomi_image views are
            // told apart.
            val icons = places.map { (parent, icon) -> top.findViewById<View>(parent).findViewById<ImageView>(icon) }
            // Icons appear as their blocks are filled, so the test waits until all of them are
            // shown.
            settle(top) { icons.all { it.isShown } }
            screenshot(top.findViewById<ViewGroup>(R.id.details_scroll_view).getChildAt(0), "detail_icons_$id")
            // The message names the estate and the container's resource entry, so a failure points
            // at one block.
            for ((v, place) in icons.zip(places)) assertTrue("$id ${top.resources.getResourceEntryName(place.first)}", v.isShown && v.drawable != null)
        }
    }

    /** A used flat's お気に入り button shows its icon, and the icon turns from off to on when tapped. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun favouriteButtonIconShowsAndTurnsOn() {
        val top = open("usedmansion", estate(EstateType.USED_APARTMENT))
        val button = top.findViewById<View>(R.id.details_favorite_button_header)
        val icon = button.findViewById<ImageView>(R.id.details_favorite_button_icon)
        screenshot(button, "detail_favourite_off")
        // Samples the centre pixel of the icon's bitmap before the tap. !! fails if the icon is
        // not drawn from a bitmap.
        val off = bitmap(icon)!!.let { it.getPixel(it.width / 2, it.height / 2) }
        button.performClick()
        settle(top)
        screenshot(button, "detail_favourite_on")
        // A different centre pixel after the tap shows the drawable changed from the off icon to
        // the on icon.
        assertTrue(icon.isShown && off != bitmap(icon)!!.let { it.getPixel(it.width / 2, it.height / 2) })
    }

    /** A used house's detail gives its land area, a land's its 坪単価 (4420万円 on 114.4㎡), a new flat's second photo its 間取り caption. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun detailsGiveLandAreaTsuboAndPhotoKinds() {
        fun byId(id: String) = api.server.data.estates.first { it.id == id }
        var top = open("usedhouse", byId("h00104"))
        screenshot(top, "used_house_land_area")
        // The expected text uses full-width digits and must match exactly.
        assertEquals("土地面積：１６２．００㎡", top.findViewById<TextView>(R.id.estate_detail_first_1_1).text.toString())
        top = open("land", byId("l00140"))
        screenshot(top, "land_tsubo_price")
        // 4420万円 over 114.4㎡: 114.4 ÷ 3.3058 ≈ 34.6 坪, and 4420 ÷ 34.6 ≈ 127.7, shown as 128万円.
        assertEquals("坪単価：128万円", top.findViewById<TextView>(R.id.estate_detail_first_2_1).text.toString())
        top = open("newmansion", byId("n00071"))
        val pager = top.findViewById<ViewGroup>(R.id.details_appearance_image_view)
        settle(top) { pager.childCount > 0 }
        screenshot(top.findViewById<View>(R.id.details_appearance_image_layout), "new_flat_photo_captions")
        // In the new flat's pager the first page's right caption belongs to the second photo and
        // reads 間取り.
        assertEquals("間取り", pager.getChildAt(0).findViewById<TextView>(R.id.estate_details_environment_name_right).text.toString())
    }

    /** The appeal video's controls come up from the server's video info; the fullscreen button opens the fullscreen player. */
    @Test
    fun appealVideoOpensTheFullscreenPlayer() {
        val estate = estate(EstateType.NEW_APARTMENT)
        val top = open("newmansion", estate)
        val fullscreen = top.findViewById<View>(R.id.video_fullscreen_button)
        // The fullscreen button gets its listener only once the video info is in, so
        // hasOnClickListeners is the readiness signal.
        settle(top) { fullscreen.hasOnClickListeners() }
        // The title is the property's name followed by " 紹介動画".
        assertEquals(estate.name + " 紹介動画", top.findViewById<TextView>(R.id.video_title_text_view).text.toString())

        fullscreen.performClick()
        settle(top) { screen(top) is VideoFullscreenFragment }
        val player = screen(top)!!.requireView().findViewById<android.view.ViewGroup>(R.id.video_framelayout)
        // The player is added to its holder frame after the fragment shows, so the test waits
        // until the holder's first child is a YvpPlayer.
        settle(top) { player.findViewById<View>(R.id.video_player_holder_frame_layout)?.let { (it as android.view.ViewGroup).getChildAt(0) is YvpPlayer } == true }
        assertTrue((player.findViewById<android.view.ViewGroup>(R.id.video_player_holder_frame_layout)).getChildAt(0) is YvpPlayer)
        // Back leaves the fullscreen player for the detail again.
        top.onBackPressedDispatcher.onBackPressed()
        // Back must pop the fullscreen fragment and leave the new apartment's detail in the
        // container.
        settle(top) { screen(top) is NewApartmentDetailFragment }
        assertTrue(screen(top) is NewApartmentDetailFragment)
    }

    /** The fullscreen player, dragged to 3 s, hands its position to the inline player when closed (it read 00:00). */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun closedFullscreenHandsItsPositionToTheInlinePlayer() {
        val top = open("newmansion", api.server.data.estates.first { it.id == "n00071" })
        val fullscreen = top.findViewById<View>(R.id.video_fullscreen_button).also { b -> settle(top) { b.hasOnClickListeners() } }
        // before playback the mute button shows its sound-on icon, which a tap turns into the muted one
        val mute = top.findViewById<ImageView>(R.id.video_mute_button)
        screenshot(top.findViewById<View>(R.id.details_appeal_videos), "newflat_video_before_play")
        // Records the GradientDrawable fill before the tap. A different fill after one tap is the
        // muted icon, and the second tap turns sound back on before fullscreen.
        val soundOn = (mute.drawable as GradientDrawable).color
        mute.performClick()
        assertTrue(mute.isShown && soundOn != (mute.drawable as GradientDrawable).color)
        mute.performClick()
        fullscreen.performClick()
        settle(top) { screen(top) is VideoFullscreenFragment }
        val full = screen(top)!!.requireView()
        // The fullscreen player's own button closes it. Its listener is set after setup, so the
        // test waits for it.
        val exit = full.findViewById<View>(R.id.video_fullscreen_button).also { b -> settle(top) { b.hasOnClickListeners() } }
        val bar = full.findViewById<SeekBar>(R.id.video_seek_bar)
        // Drives the seek bar's listener as a drag would: start tracking, set progress to 3000,
        // stop tracking.
        shadowOf(bar).onSeekBarChangeListener.apply { onStartTrackingTouch(bar); bar.progress = 3000; onStopTrackingTouch(bar) }
        exit.performClick()
        settle(top) { screen(top) is NewApartmentDetailFragment }
        // Scrolls the inline seek bar into view so that the screenshot shows it.
        val inline = top.findViewById<SeekBar>(R.id.video_seek_bar).apply { requestRectangleOnScreen(android.graphics.Rect(0, 0, width, height), true) }
        settle(top)
        screenshot(top, "video_inline_after_fullscreen")
        // Progress 3000 is read as milliseconds and shown as 00:03 in minutes and seconds.
        assertEquals("00:03", top.findViewById<TextView>(R.id.video_current_time_text_view).text.toString())
        assertEquals(3000, inline.progress)
    }

    /** The toolbar heart stores the shown property as a favourite, then offers to remove it. */
    @Test
    fun favouriteButtonStoresTheProperty() {
        val estate = estate(EstateType.LAND)
        val top = open("land", estate)
        // The toolbar heart is found by its content description, which also tells whether it is in
        // the add or the delete state.
        fun heart(desc: Int) = ArrayList<View>().also {
            top.window.decorView.findViewsWithText(it, top.getString(desc), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }
        // single fails if the add heart is missing or appears more than once.
        heart(R.string.content_description_estate_details_button_add_favorite).single().performClick()
        settle(top)
        val store = (top.applicationContext as IntentManager).realEstateManager!!.projectStore
        // Exactly one entry means the store starts empty in this test and the tap adds one record.
        assertEquals(1, store.count())
        // After saving, the heart carries the delete description.
        assertEquals(1, heart(R.string.content_description_estate_details_button_delete_favorite).size)
    }

    /**
     * The share button sends the property's name, price and the app's link as text; a rental's (p00002, p00030) its building's name, rent,
     * 管理費等, 敷金, 礼金, floor, layout and transport, and the link of its page.
     */
    @Test
    fun shareButtonSendsThePropertyText() {
        val estate = estate(EstateType.USED_HOUSE)
        val top = open("usedhouse", estate)
        top.findViewById<View>(R.id.details_share_button).performClick()
        // !! fails if the started share intent carries no EXTRA_TEXT.
        val text = shadowOf(top).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("【${estate.name}】"))
        // The text must hold the price and the app link's deep_link= parameter.
        assertTrue(text, text.contains(estate.priceLabel) && text.contains("deep_link="))

        for (rental in listOf("p00002", "p00030").map { id -> api.server.data.estates.single { it.id == id } }) {
            val detail = open("rent", rental)
            detail.findViewById<View>(R.id.details_share_button).performClick()
            // The text is split into lines so each field can be checked at its position.
            val sent = shadowOf(detail).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
            assertEquals("【${rental.name}】", sent[0])
            // 管理費等 is expected at one twentieth of the rent, formatted with thousands separators:
            // rent 80000 gives 4,000円. The second halves of 敷金 and 礼金 read -.
            assertEquals(sent.toString(), listOf("賃料：${rental.priceLabel}", "管理費等：${"%,d円".format(rental.price / 20)}",
                "敷金／保証金：${rental.depositLabel}／-", "礼金／敷引：${rental.keyMoneyLabel}／-", "建物階：${rental.floor}階", "間取り：${rental.layout}"), sent.drop(1).take(6))
            // Transport and the page link are only required to appear among the lines; their
            // positions are not checked.
            assertTrue(sent.toString(), sent.contains("交通：${rental.transportLabel}") && sent.contains("https://homes.example/rent/detail/${rental.id}/?ult_out=rent_aps"))
        }
    }
}
