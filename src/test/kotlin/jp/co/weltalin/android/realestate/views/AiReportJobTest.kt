package jp.co.weltalin.android.realestate.views

import aireport.AIReportRentRoute
import aireport.HistoryItem
import aireport.LineRentalValueObject
import aireport.ReportMapper
import aireport.TransitionContextValueObject
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.endpoints.EstateType
import app.estate.ui.LineRentalAdapter
import app.estate.ui.PropertyItem
import app.util2.EstateMapper
import app.util2.FragmentNavigator
import app.util2.toEstateSummaryFromInfo
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.google.android.material.tabs.TabLayout
import com.mapbox.maps.MapView
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportSummaryContextEntity
import localapi.Estate
import localapi.meters
import kotlin.math.ceil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.GregorianCalendar

/** The AI rent report of a rental, opened as the list's report banner opens it, fills its tabs from the local API server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AiReportJobTest {
    @get:Rule val api = LocalApiRule()

    private fun frames() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun openReport(estate: Estate): TopActivity {
        val top = start()
        val item = PropertyItem().apply { propertyId = estate.id; crossId = estate.id; kindCode = estate.bk }
        FragmentNavigator.replaceFragment(top, AiReportFragment.newInstance(EstateMapper.toEstateSummaryFromInfo(item)), null, true)
        // The line chart sizes itself on each layout pass until its size settles, so frames are run only a few at a time.
        for (i in 0 until 100) {
            if (top.findViewById<ViewPager2>(R.id.ai_report_view_pager)?.adapter != null) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        frames()
        return top
    }

    @Test
    fun reportShowsMarketAndSurroundingTabs() {
        val estate = api.server.data.estates.first { it.bk == EstateType.RENTAL.code }
        val top = openReport(estate)
        screenshot(top, "ai_report_market")
        val tabs = top.findViewById<TabLayout>(R.id.ai_report_tab_layout)
        assertEquals(2, tabs.tabCount)
        val title = top.findViewById<TextView>(R.id.room_layout_title_text).text.toString()
        assertTrue(title, title.startsWith(estate.station.name) && title.endsWith("駅の間取りごとの家賃相場"))
        // the rent-trend chart holds its points, laid out at the width the module gives it
        val chart = top.findViewById<CombinedChart>(R.id.rent_trend_price_chart)
        assertTrue(chart.data.dataSets.all { it.entryCount > 0 })
        assertTrue(chart.width.toString(), chart.width > 0 && chart.width == chart.layoutParams.width)
        assertTrue(top.findViewById<Button>(R.id.market_inquiry_button).text.isNotEmpty())
        tabs.getTabAt(1)!!.select()
        frames()
        screenshot(top, "ai_report_surroundings")
        // the walk to the station as long as the route drawn
        val walk = ceil(meters(estate.lat, estate.lon, estate.station.lat, estate.station.lon)).toInt()
        assertEquals("徒歩${estate.walk}分　${walk}m", top.findViewById<TextView>(R.id.route_service_min_text).text.toString())
        // the route map holds the walk's line
        assertTrue(top.findViewById<MapView>(R.id.route_map_view).getMapboxMap().getStyle()!!.layers.containsKey("line-id"))
    }

    /**
     * 周辺環境's tiles name each genre with its count within the server's 1500 m; a tile opens the list with that genre's header
     * at the top (held sideways, so that the list runs on below it), its rows with the server's distances and 徒歩 minutes and no
     * band over them; Back shows the tiles.
     */
    @Test
    @Config(qualifiers = "+land")
    fun surroundingTilesOpenTheirGenresFacilities() {
        val e = api.server.data.estates.first { it.id == "p00033" }
        val near = api.server.data.facilities.filter { it.near(e.lat, e.lon) <= 1500 }.sortedBy { it.near(e.lat, e.lon) }.groupBy { it.genreName }
        val top = openReport(e)
        top.findViewById<TabLayout>(R.id.ai_report_tab_layout).getTabAt(1)!!.select()
        frames()
        fun grid() = top.findViewById<RecyclerView>(R.id.ai_report_around_facility_recycler_view)
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
        fun tiles() = grid().children.associateBy { text(it, R.id.around_facility_name_text) }
        assertEquals(near.mapValues { it.value.size.toString() }, tiles().mapValues { text(it.value, R.id.around_facility_count_text) })
        for (genre in listOf("コンビニ", "病院")) {
            tiles().getValue(genre).performClick()
            settle(top)
            screenshot(top, "ai_report_facilities_$genre")
            val scroll = top.findViewById<NestedScrollView>(R.id.around_facility_detail_scroll_view)
            val item = top.findViewById<RecyclerView>(R.id.around_facility_detail_recycler_view).children.first { text(it, R.id.around_facility_detail_name_text) == genre }
            val rows = item.findViewById<RecyclerView>(R.id.around_facility_detail_recycler_view).children.toList()
            assertEquals(near.getValue(genre).map { listOf(it.name, "${it.near(e.lat, e.lon).toInt()}m", "徒歩${ceil(it.near(e.lat, e.lon) / 80).toInt()}分") },
                rows.map { r -> listOf(R.id.around_facility_detail_name_text, R.id.around_facility_detail_distance_text, R.id.around_facility_detail_time_text).map { text(r, it) } })
            val at = IntArray(2).also { scroll.getLocationInWindow(it) }[1]
            val header = IntArray(2).also { item.getLocationInWindow(it) }[1]
            assertEquals(genre, at, header)
            val shot = Bitmap.createBitmap(top.window.decorView.width, top.window.decorView.height, Bitmap.Config.ARGB_8888).also { top.window.decorView.draw(Canvas(it)) }
            val second = IntArray(2).also { rows[1].getLocationInWindow(it) }
            assertTrue("band over $genre's second row", shot.getPixel(second[0] + rows[1].width / 2, second[1] + rows[1].height / 4) != 0xFF999999.toInt())
            top.onBackPressedDispatcher.onBackPressed()
            settle(top)
            assertTrue(grid().isShown)
        }
    }

    /** The facilities list bound anew, as a list binds its recycled rows, still shows each genre with its own facilities alone. */
    @Test
    fun facilitiesBoundAgainShowEachGenresOwnRows() {
        val e = api.server.data.estates.first { it.id == "p00033" }
        val near = api.server.data.facilities.filter { it.near(e.lat, e.lon) <= 1500 }.sortedBy { it.near(e.lat, e.lon) }.groupBy { it.genreName }
        val top = openReport(e)
        top.findViewById<TabLayout>(R.id.ai_report_tab_layout).getTabAt(1)!!.select()
        frames()
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
        top.findViewById<RecyclerView>(R.id.ai_report_around_facility_recycler_view).children.first().performClick()
        settle(top)
        val list = top.findViewById<RecyclerView>(R.id.around_facility_detail_recycler_view)
        list.adapter!!.notifyDataSetChanged()
        settle(top)
        assertTrue(list.childCount > 1)
        for (item in list.children) {
            val genre = text(item, R.id.around_facility_detail_name_text)
            val rows = item.findViewById<RecyclerView>(R.id.around_facility_detail_recycler_view).children.map { text(it, R.id.around_facility_detail_name_text) }
            assertEquals(genre, near.getValue(genre).map { it.name }, rows.toList())
        }
    }

    /** The only 2LDK at its station is no saving against its own layout's average (both rent plus management cost). */
    @Test
    fun reportComparesThePriceWithTheAverageOfLikeFigures() {
        val estate = api.server.data.estates.first { it.id == "p00026" }
        val top = openReport(estate)
        var module: View = top.findViewById(R.id.room_layout_title_text)
        while (module !is AIReportRoomLayoutModuleView) module = module.parent as View
        screenshot(module, "ai_report_own_layout")
        assertTrue(top.findViewById<TextView>(R.id.room_layout_title_text).text.startsWith(estate.station.name))
        assertEquals(View.GONE, top.findViewById<TextView>(R.id.room_layout_result_price_text).visibility)
    }

    /** The line's rent chart names each bar by its own station, right under the bar. */
    @Test
    fun lineChartNamesEachBarByItsStation() {
        val top = openReport(api.server.data.estates.first { it.id == "p00026" })
        val chart = top.findViewById<BarChart>(R.id.line_item_line_chart)
        val t = chart.getTransformer(YAxis.AxisDependency.LEFT)
        val drawn = ArrayList<Pair<String?, Float>>()
        chart.setXAxisRenderer(object : XAxisRenderer(chart.viewPortHandler, chart.xAxis, t) {
            override fun drawLabel(c: Canvas?, formattedLabel: String?, x: Float, y: Float, anchor: MPPointF?, angleDegrees: Float) {
                drawn += formattedLabel to x
                super.drawLabel(c, formattedLabel, x, y, anchor, angleDegrees)
            }
        })
        screenshot(chart, "ai_report_line_chart")
        assertEquals(listOf("東京", "有楽町", "浜松町", "新宿", "渋谷"), drawn.map { it.first })
        assertEquals(chart.data.dataSets[0].entries.map { t.pixelX(it.x) }, drawn.map { it.second })
    }

    /** At 関内 the line's stations without rentals draw no bar below the chart's axis. */
    @Test
    fun lineChartDrawsNoBarBelowItsAxis() {
        val top = openReport(api.server.data.estates.first { it.id == "p00024" })
        val chart = top.findViewById<BarChart>(R.id.line_item_line_chart)
        screenshot(chart, "ai_report_line_chart_kannai")
        val bmp = Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888).also { chart.draw(Canvas(it)) }
        val t = chart.getTransformer(YAxis.AxisDependency.LEFT)
        val axis = chart.viewPortHandler.contentRect.bottom.toInt()
        val bars = chart.data.dataSets[0].let { set -> set.entries.indices.map { set.getColor(it) } }
        chart.data.dataSets[0].entries.forEach { e ->
            for (y in axis + 2 until chart.height) assertTrue("${e.x} at $y", bmp.getPixel(t.pixelX(e.x).toInt(), y) !in bars)
        }
    }

    /** The rent trend bound again, as on a refresh, names its axis by the new months only. */
    @Test
    fun rentTrendBoundAgainNamesOnlyTheNewMonths() {
        val view = AIReportRentTrendModuleView(start())
        fun trend(vararg months: Int) = TransitionContextValueObject(null, months.map { HistoryItem(GregorianCalendar(2026, it, 1).time, 80000.0) })
        view.bind(trend(0, 1, 2), null)
        view.bind(trend(3, 4), null)
        val axis = view.rentTrendChart.xAxis
        assertEquals(listOf("2026/04", "2026/05"), listOf(0.5f, 1.5f).map { axis.valueFormatter.getAxisLabel(it, axis) })
        assertEquals(2, axis.labelCount)
    }

    /** A route bound first without a station, then with one and its walk, shows the walk and the list the second time. */
    @Test
    fun routeBoundAgainWithAStationShowsTheWalk() {
        val view = AIReportRouteModuleView(start())
        val route = AIReportRentRoute(altitudes = listOf(AIReportRentRoute.AltitudeValue(10.0, null, 400.0, 5.0)))
        val noStation = ReportMapper.mapSummary(AIReportSummaryContextEntity())
        view.bindRoute(route, noStation)
        view.bindRoute(route, noStation.copy(nearestStationName = "東京", nearestMinutesFromStation = 5))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.route_service_text, R.id.route_service_min_text, R.id.service_recycler_view).map { view.findViewById<View>(it).visibility })
    }

    /** The line list bound anew, as a list binds its recycled rows, draws one top line on its chart, and a later layout pass leaves the chart's marker as it is. */
    @Test
    fun lineChartBoundAgainDrawsOneTopLineAndStopsRefreshing() {
        val top = openReport(api.server.data.estates.first { it.id == "p00026" })
        top.findViewById<RecyclerView>(R.id.line_station_recycler_view).adapter!!.notifyDataSetChanged()
        settle(top)
        val chart = top.findViewById<BarChart>(R.id.line_item_line_chart)
        assertEquals(1, chart.axisLeft.limitLines.size)
        val marker = chart.marker
        chart.requestLayout()
        settle(top)
        assertSame(marker, chart.marker)
    }

    /** The facilities list scrolled by hand stays where it was scrolled when it is laid out again. */
    @Test
    fun facilitiesScrolledByHandStayWhenLaidOutAgain() {
        val top = openReport(api.server.data.estates.first { it.id == "p00033" })
        top.findViewById<TabLayout>(R.id.ai_report_tab_layout).getTabAt(1)!!.select()
        frames()
        top.findViewById<RecyclerView>(R.id.ai_report_around_facility_recycler_view).children.first().performClick()
        settle(top)
        val scroll = top.findViewById<NestedScrollView>(R.id.around_facility_detail_scroll_view)
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        val y = scroll.scrollY
        top.findViewById<RecyclerView>(R.id.around_facility_detail_recycler_view).requestLayout()
        settle(top)
        assertTrue(y > 0)
        assertEquals(y, scroll.scrollY)
    }

    /** The rent trend bound again draws one line at the top of its axis. */
    @Test
    fun rentTrendBoundAgainDrawsOneTopLine() {
        val view = AIReportRentTrendModuleView(start())
        val trend = TransitionContextValueObject(null, listOf(0, 1).map { HistoryItem(GregorianCalendar(2026, it, 1).time, 80000.0) })
        view.bind(trend, null)
        view.bind(trend, null)
        assertEquals(1, view.rentTrendChart.axisLeft.limitLines.size)
    }

    /** A route bound again draws one line at the top of its height chart. */
    @Test
    fun routeBoundAgainDrawsOneTopLine() {
        val view = AIReportRouteModuleView(start())
        val route = AIReportRentRoute(altitudes = listOf(AIReportRentRoute.AltitudeValue(10.0, null, 400.0, 5.0)))
        val summary = ReportMapper.mapSummary(AIReportSummaryContextEntity()).copy(nearestStationName = "東京")
        view.bindRoute(route, summary)
        view.bindRoute(route, summary)
        assertEquals(1, view.findViewById<LineChart>(R.id.route_altitude_chart).axisLeft.limitLines.size)
    }

    /** A route whose points carry no height shows its height chart with the axis around 0, where the points are drawn. */
    @Test
    fun routeWithoutHeightsShowsItsChartAroundZero() {
        val view = AIReportRouteModuleView(start())
        val route = AIReportRentRoute(altitudes = listOf(AIReportRentRoute.AltitudeValue(null, null, 400.0, 5.0)))
        view.bindRoute(route, ReportMapper.mapSummary(AIReportSummaryContextEntity()).copy(nearestStationName = "東京"))
        val chart = view.findViewById<LineChart>(R.id.route_altitude_chart)
        assertEquals(View.VISIBLE, chart.visibility)
        assertEquals(listOf(-5f, 5f), listOf(chart.axisLeft.axisMinimum, chart.axisLeft.axisMaximum))
    }

    /** A line whose stations have no rent yet draws its chart with a bar for each station. */
    @Test
    fun lineWithoutStationRentsDrawsItsChart() {
        val top = start()
        val adapter = LineRentalAdapter(top)
        val holder = adapter.onCreateViewHolder(FrameLayout(top), 0)
        val stations = listOf("東京", "有楽町").map { LineRentalValueObject.Station(it, it, null, it == "東京") }
        adapter.lineRentals = listOf(LineRentalValueObject.Line("1", "山手線", stations, "8万円"))
        adapter.onBindViewHolder(holder, 0)
        assertEquals(2, holder.itemView.findViewById<BarChart>(R.id.line_item_line_chart).data.dataSets[0].entryCount)
    }

    /** The rent trend names each bar by its own month when an earlier history has no date. */
    @Test
    fun rentTrendWithAnUndatedHistoryNamesEachBarByItsOwnMonth() {
        val view = AIReportRentTrendModuleView(start())
        val histories = listOf(HistoryItem(null, 80000.0)) + listOf(0, 1).map { HistoryItem(GregorianCalendar(2026, it, 1).time, 80000.0) }
        view.bind(TransitionContextValueObject(null, histories), null)
        val axis = view.rentTrendChart.xAxis
        assertEquals(listOf("", "2026/01", "2026/02"), listOf(0.5f, 1.5f, 2.5f).map { axis.valueFormatter.getAxisLabel(it, axis) })
    }

    /** A route bound again shows each facility's marker once on its map. */
    @Test
    fun routeBoundAgainMarksEachFacilityOnce() {
        val view = AIReportRouteModuleView(start())
        val point = AIReportRentRoute.CoordinateValue("35.68", "139.76")
        val route = AIReportRentRoute(coordinates = listOf(point), facilities = listOf(AIReportRentRoute.FacilityValue(coordinate = point)))
        val summary = ReportMapper.mapSummary(AIReportSummaryContextEntity())
        view.bindRoute(route, summary)
        view.bindRoute(route, summary)
        assertEquals(1, view.findViewById<MapView>(R.id.route_map_view).annotationPlugin.managers.sumOf { it.annotations.size })
    }
}
