package jp.co.weltalin.android.realestate

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import app.estate.ui.PropertyItem
import com.facebook.soloader.SoLoader
import com.mapbox.geojson.Point
import jp.co.weltalin.android.realestate.views.AbstractMapFragment
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.WebViewFragment
import jp.co.weltalin.android.realestate.views.screenshot
import localapi.Estate
import localapi.LocalApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * The local API server for one test, with the app pointed at it (the dev setting app.api.baseUrl) and
 * INTERNET granted as the system does at install. SoLoader's test mode keeps image views from loading
 * native code. Use as `@get:Rule val api = LocalApiRule()`.
 */
class LocalApiRule : ExternalResource() {
    val server = LocalApiServer()

    override fun before() {
        System.setProperty("app.api.baseUrl", server.start())
        SoLoader.setInTestMode()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        // The default network can reach the internet, as on a device that is online.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    override fun after() {
        server.stop()
        System.clearProperty("app.api.baseUrl")
    }
}

/** Starts the app as the launcher (or a link) does and lets it run. */
object AppStart {
    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** Runs SplashActivity until it starts TopActivity, then runs that until the server has answered. */
    fun start(intent: Intent = launcherIntent()): TopActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        var next: Intent? = null
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            splash.get().window.decorView.draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))
            next = shadowOf(splash.get()).nextStartedActivity
            if (next != null) break
        }
        assertNotNull("SplashActivity opened no activity", next)
        assertEquals(TopActivity::class.java.name, next!!.component?.className)
        val top = Robolectric.buildActivity(TopActivity::class.java, next).setup().get()
        settle()
        return top
    }

    /**
     * Lets the network threads answer and the main thread take their results, for 3 s or until [done];
     * drawing [top]'s frames runs its animations.
     */
    fun settle(top: TopActivity? = null, done: () -> Boolean = { false }) {
        for (i in 0 until 30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            top?.window?.decorView?.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
            if (i >= 5 && done()) return
        }
    }

    /** The room row of [id] in the rental result list, as its group's row draws it anew. */
    fun roomRow(result: EstateListFragment, id: String): View {
        val pos = result.adapter!!.items.indexOfFirst { it.items.any { room -> room.brand == id } }
        return result.adapter!!.getView(pos, null, result.listView!!).findViewById<ViewGroup>(R.id.group_price)
            .getChildAt(result.adapter!!.items[pos].items.indexOfFirst { it.brand == id })
    }

    /** Opens the side menu and taps the item with that id name. */
    fun openDrawerItem(top: TopActivity, idName: String) {
        top.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        settle()
        val item = top.findViewById<View>(top.resources.getIdentifier(idName, "id", top.packageName))
        assertNotNull("no side-menu item $idName", item)
        item.performClick()
        settle()
    }

    /** Taps the centre of [v] as a finger does (down and up at that point of its window), and lets [top] settle. */
    fun fingerTap(top: TopActivity, v: View) {
        val at = IntArray(2).also(v::getLocationInWindow)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            v.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + v.width / 2f, at[1] + v.height / 2f, 0))
        }
        settle(top)
    }

    /** Taps the pin of [item] on [map] as a finger does, and lets [top] settle. */
    fun tapPin(top: TopActivity, map: AbstractMapFragment, item: PropertyItem) {
        val px = map.mapboxMap!!.pixelForCoordinate(Point.fromLngLat(item.sellerMemo!!.toDouble(), item.latitudeText!!.toDouble()))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            map.mapView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, px.x.toFloat(), px.y.toFloat(), 0))
        }
        settle(top)
    }

    /** The card named [name] on the map's card pager. */
    fun mapCard(top: TopActivity, name: String): View = top.findViewById<ViewPager>(R.id.map_pager).let { pager ->
        (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<TextView>(R.id.nameTextView).text.toString() == name }
    }

    /**
     * Taps the card of [e] on the map's card pager: [e]'s detail opens with its name and price, and Back shows [map] again;
     * the card's この物件を問い合わせる opens the form the detail's request header opens (but for the detail's user_num), and Back shows [map].
     */
    fun cardOpensDetail(top: TopActivity, map: () -> AbstractMapFragment?, e: Estate): View {
        val card = mapCard(top, e.name)
        fun form() = top.supportFragmentManager.findFragmentById(R.id.container) as? WebViewFragment
        fun back() = top.onBackPressedDispatcher.onBackPressed().also { settle(top) { form() == null } }
        card.findViewById<View>(R.id.bookmark_map_request).performClick()
        settle(top) { form() != null }
        val cardForm = form()?.initialUrl
        back()
        assertTrue(map()?.mapView?.isShown == true)
        card.performClick()
        fun text(id: Int) = top.findViewById<TextView>(id)?.text?.toString() ?: ""
        settle(top) { text(R.id.estate_detail_first_price).isNotEmpty() }
        screenshot(top, "map_card_detail_" + e.id)
        assertEquals(e.name to e.priceLabel, text(R.id.details_estate_name) to text(R.id.estate_detail_first_price))
        top.findViewById<View>(R.id.details_request_header).performClick()
        settle(top) { form() != null }
        assertEquals(form()!!.initialUrl.replace(Regex("&user_num=[^&]*"), ""), cardForm)
        back()
        top.onBackPressedDispatcher.onBackPressed()
        settle(top)
        assertTrue(map()?.mapView?.isShown == true)
        return card
    }
}
