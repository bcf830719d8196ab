/*
 * Shows one route section of a rent report: a map with the route line and numbered markers, an
 * altitude profile chart, and a walk-time and distance summary above a facility list. The host
 * builds the view, calls bindRoute with the route data, and forwards its lifecycle calls to the
 * embedded map. onStart fetches the map and frames the camera on the bound route once the map has
 * loaded, so bindRoute should run before the map finishes loading. The zoom seek bar and the zoom
 * buttons both step the camera zoom in tenths through changeZoom.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.FacilityListAdapter
import aireport.AIReportRentRoute
import aireport.AIReportSummaryContextValueObject
import android.content.Context
import android.graphics.BitmapFactory
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.camera.CameraOptionsFactory
import app.camera.LatLngBounds
import app.camera.MarkerHelper
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import app.estate.ui2.DividerItemDecoration
import app.extensions.ResourceUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.AIReportCustomMapView
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import app.mapbox.util.createPoint
import app.mapbox.util.createPointAnnotationManager
import app.mapbox.util.disableUiControls
import app.mapbox.util.easeCameraTo
import app.mapbox.util.getCameraPosition
import app.mapbox.util.getLatitude
import app.mapbox.util.getLongitude
import app.mapbox.util.withLatLng
import app.util2.DeviceEnvironment
import app.util2.StringUtils

/**
 * The host must forward onStart, onRestart, onStop, onLowMemory and onDestroy, because the
 * embedded map view needs them to run.
 */
class AIReportRouteModuleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Every lateinit view is assigned in initViews, which runs from init, so these are ready once
     * the constructor returns.
     */
    private lateinit var mapView: AIReportCustomMapView
    private lateinit var mapboxView: View
    private lateinit var titleMapText: TextView
    private lateinit var altitudeText: TextView
    private lateinit var altitudeChart: LineChart
    private lateinit var serviceText: TextView
    private lateinit var serviceMinText: TextView
    private lateinit var serviceRecyclerView: RecyclerView
    private lateinit var bottomView: View
    /**
     * Set only in onStart, so zoom controls do nothing until then.
     */
    private var mapboxMap: MapboxMap? = null
    /**
     * Created lazily on the first bind with coordinates and then reused, so markers from a rebind
     * replace the old ones.
     */
    private var pointManager: PointAnnotationManager? = null
    /**
     * Kept so that setCameraFocus, which runs later when the map has loaded, can frame the last
     * bound route.
     */
    private var coordinates: List<AIReportRentRoute.CoordinateValue> = emptyList()
    private var facilities: List<AIReportRentRoute.FacilityValue> = emptyList()
    /**
     * One adapter for the lifetime of the view; each bind replaces its rows through setFacilities.
     */
    private val adapter = FacilityListAdapter(context)

    init {
        initViews()
    }

    /**
     * The load listener reads coordinates when the map finishes loading, not when it is added, so
     * a bind made before loading is what gets framed.
     */
    fun onStart() {
        mapView.onStart()
        mapView.disableUiControls()
        mapboxMap = mapView.getMapboxMap()
        mapboxMap?.addOnMapLoadedListener {
            setCameraFocus(mapboxMap)
        }
    }

    /**
     * Restarts only the map; the map reference and the load listener from onStart stay as they
     * are.
     */
    fun onRestart() {
        mapView.onStart()
    }

    fun onStop() {
        mapView.onStop()
    }

    fun onLowMemory() {
        mapView.onLowMemory()
    }

    fun onDestroy() {
        mapView.onDestroy()
    }

    /**
     * A null route hides the module and its bottom part; otherwise each section shows or hides
     * itself from its own data.
     */
    fun bindRoute(aIReportRentRoute: AIReportRentRoute?, propertyContext: AIReportSummaryContextValueObject?) {
        if (aIReportRentRoute == null) {
            visibility = View.GONE
            bottomView.visibility = View.GONE
            return
        }
        // The property entry, when present, goes first, so it gets marker number 1 and the first
        // list row.
        facilities = prependSummaryFacility(propertyContext, aIReportRentRoute.facilities)
        updateMapSection(aIReportRentRoute.coordinates, facilities)
        updateAltitude(aIReportRentRoute.altitudes, propertyContext?.nearestStationName)
        // Null distances count as 0 and an empty list gives 0; for distances 0, 120.4 and 830.2
        // the maximum is 830.2, which the next line rounds up to 831.
        val maxDistance = aIReportRentRoute.altitudes.map { it.distance ?: 0.0 }.maxOrNull() ?: 0.0
        updateServiceSection(facilities, propertyContext, ceil(maxDistance).roundToInt())

        // These checks must come after the three updates, because they read the visibility those
        // updates just set.
        if (altitudeChart.visibility == View.VISIBLE || serviceRecyclerView.visibility == View.VISIBLE) {
            bottomView.visibility = View.VISIBLE
        }
        // With a non-null route these lines can only make views visible; a module hidden by an
        // earlier null bind shows again only if one of its sections is visible.
        if (mapView.visibility == View.VISIBLE || bottomView.visibility == View.VISIBLE) {
            visibility = View.VISIBLE
        }
    }

    private fun initViews() {
        inflate(context, R.layout.ai_report_route_module_view, this)
        mapView = findViewById(R.id.route_map_view)
        altitudeText = findViewById(R.id.route_altitude_text)
        altitudeChart = findViewById(R.id.route_altitude_chart)
        serviceText = findViewById(R.id.route_service_text)
        serviceMinText = findViewById(R.id.route_service_min_text)
        serviceRecyclerView = findViewById(R.id.service_recycler_view)
        bottomView = findViewById(R.id.route_bottom_view)
        titleMapText = findViewById(R.id.route_map_text)
        mapboxView = findViewById(R.id.route_map_box_view)

        // Nested scrolling is off so the list scrolls with its parent, and its size is not fixed
        // because each bind changes the row count.
        serviceRecyclerView.apply {
            adapter = this@AIReportRouteModuleView.adapter
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context))
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
        }
        setupZoomControls()
    }

    /**
     * With no coordinates the map, its title and its container are hidden, and stored coordinates
     * and markers are left as they were.
     */
    private fun updateMapSection(
        coordinates: List<AIReportRentRoute.CoordinateValue>,
        facilities: List<AIReportRentRoute.FacilityValue>
    ) {
        if (coordinates.isEmpty()) {
            mapView.visibility = View.GONE
            titleMapText.visibility = View.GONE
            mapboxView.visibility = View.GONE
            return
        }

        mapView.visibility = View.VISIBLE
        titleMapText.visibility = View.VISIBLE
        mapboxView.visibility = View.VISIBLE
        this@AIReportRouteModuleView.coordinates = coordinates
        // A missing lat or lon becomes 0.0, and such points still join the drawn line; only
        // setCameraFocus drops them.
        val coordinateGroup = coordinates.map {
            createPoint(it.lat?.toDouble() ?: 0.0, it.lon?.toDouble() ?: 0.0)
        }
        // The map view's own map is used, as mapboxMap stays null until onStart, which runs after
        // the host's first bind.
        mapView.getMapboxMap().loadStyle(
            MarkerHelper.createLineStyle(
                coordinateGroup,
                lineColor = ResourceUtils.getColor(context, R.color.ai_report_route_map_line)
            )
        )

        // One manager is kept, and a bind again replaces its markers.
        val pointManager = pointManager ?: mapView.createPointAnnotationManager().also { pointManager = it }
        // Clearing first keeps a rebind from stacking new markers on top of the old ones.
        pointManager.deleteAll()
        pointManager.create(createFacilityAnnotations(pointManager, facilities))
    }

    /**
     * Returns no markers when the marker drawable cannot be loaded; otherwise it returns one
     * marker per facility, labelled with its 1-based position.
     */
    private fun createFacilityAnnotations(
        symbolManager: PointAnnotationManager,
        facilities: List<AIReportRentRoute.FacilityValue>
    ): List<PointAnnotationOptions> {
        val bitmap = ContextCompat.getDrawable(context, R.drawable.ai_report_marker_bg)
            ?: return emptyList()

        // Overlap is allowed and placement ignored, so every numbered marker and its label are
        // drawn even when facilities sit close together.
        symbolManager.iconAllowOverlap = true
        symbolManager.iconIgnorePlacement = true
        symbolManager.textAllowOverlap = true
        symbolManager.textIgnorePlacement = true
        val markerBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ai_report_marker_bg)

        // Labels with two or more digits start further left so the wider text stays on the icon;
        // index 9 gives label "10" and offset 0.35, while index 0 gives "1" and offset 0.65.
        return facilities.mapIndexed { index, coordinateValue ->
            val textAnchorX = if ((index + 1).toString().length > 1) {
                0.35
            } else {
                0.65
            }
            // The sort key falls as the index rises, so with three facilities the keys are 3, 2
            // and 1; with overlap allowed, a higher key draws on top, so lower numbers cover
            // higher ones.
            PointAnnotationOptions()
                .withTextAnchor(TextAnchor.TOP_LEFT)
                .withTextOffset(listOf(textAnchorX, 0.35))
                .withTextColor("white")
                .withTextSize(9.0)
                .withIconAnchor(IconAnchor.TOP_LEFT)
                .withTextField((index + 1).toString())
                .withLatLng(
                    createPoint(
                        coordinateValue.coordinate?.lat?.toDouble() ?: 0.0,
                        coordinateValue.coordinate?.lon?.toDouble() ?: 0.0
                    )
                )
                .withIconImage(markerBitmap)
                .withIconSize(0.85)
                .withSymbolSortKey((facilities.size - index).toDouble())
        }
    }

    /**
     * The chart needs both a station name for its title and at least one altitude point; without
     * either, title and chart are hidden.
     */
    private fun updateAltitude(altitudeData: List<AIReportRentRoute.AltitudeValue>, nearestStationName: String?) {
        if (nearestStationName.isNullOrEmpty() || altitudeData.isEmpty()) {
            altitudeText.visibility = View.GONE
            altitudeChart.visibility = View.GONE
            return
        }
        // Points are sorted by distance because the chart draws its line in entry order along the
        // x axis.
        val altitudeDataListSort = altitudeData.sortedWith(ComparatorAltitude())
        altitudeText.visibility = View.VISIBLE
        altitudeChart.visibility = View.VISIBLE
        val stationName = String.format("物件から%s駅までの高低差", nearestStationName)
        altitudeText.text = stationName
        setupAltitudeChart(altitudeChart, altitudeDataListSort)
        setAltitudeData(altitudeChart, altitudeDataListSort)
    }

    /**
     * Hidden when the station name or walk minutes are missing or the distance is negative;
     * otherwise it shows a line such as 徒歩 8 分 831 m, with both numbers styled.
     */
    private fun updateServiceSection(
        facilities: List<AIReportRentRoute.FacilityValue>,
        propertySummaryContext: AIReportSummaryContextValueObject?,
        maxDistance: Int
    ) {
        if (propertySummaryContext?.nearestStationName.isNullOrEmpty() ||
            propertySummaryContext?.nearestMinutesFromStation == null ||
            maxDistance < 0
        ) {
            serviceText.visibility = View.GONE
            serviceMinText.visibility = View.GONE
            serviceRecyclerView.visibility = View.GONE
            return
        }

        serviceText.visibility = View.VISIBLE
        serviceMinText.visibility = View.VISIBLE
        serviceRecyclerView.visibility = View.VISIBLE
        val serviceTitle = String.format(
            "物件から%s駅まで",
            propertySummaryContext?.nearestStationName
        )
        serviceText.text = serviceTitle
        val iconRoute = SpannableStringBuilder()
        iconRoute.append("徒歩")
        // The minutes were checked non-null above, so the number is always written here.
        appendNumber(iconRoute, propertySummaryContext?.nearestMinutesFromStation)
        iconRoute.append("分　")
        appendNumber(iconRoute, maxDistance)
        iconRoute.append("m")
        serviceMinText.text = iconRoute
        // The same list that produced the markers, in the same order, so each row lines up with
        // its marker number.
        adapter.setFacilities(facilities)
    }

    /**
     * The seek bar rests at 10 and works as a spring-back zoom: on release, 11 to 17 zooms out by
     * 0.3, 18 and above by 0.6, 3 to 9 zooms in by 0.3, 0 to 2 by 0.6, and exactly 10 does
     * nothing.
     */
    private fun setSeekBarListener(seekBar: SeekBar) {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Makes the pressed drawable swap happen once per drag rather than on every progress
            // change.
            private var isPress = false
            override fun onProgressChanged(
                seekBar: SeekBar, value: Int,
                fromUser: Boolean
            ) {
                if (!isPress && seekBar.progress != 10) {
                    seekBar.setProgressDrawable(
                        ResourcesCompat.getDrawable(
                            resources, R.drawable.zoom_progress_press, null
                        )
                    )
                    isPress = true
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                when {
                    (seekBar.progress > 10) -> {
                        changeZoom(
                            false, when {
                                (seekBar.progress < 18) -> 3
                                else -> 6
                            }
                        )
                    }
                    (seekBar.progress < 10) -> {
                        changeZoom(
                            true, when {
                                (seekBar.progress > 2) -> 3
                                else -> 6
                            }
                        )
                    }
                }
                // Snapping back to 10 also runs onProgressChanged, but the progress check there
                // skips the pressed drawable for that value.
                seekBar.progress = 10
                seekBar.setProgressDrawable(
                    ResourcesCompat.getDrawable(
                        resources, R.drawable.zoom_progress_no_press, null
                    )
                )
                isPress = false
            }
        })
    }

    /**
     * Points with a zero latitude or longitude, which includes missing values, are left out of the
     * bounds; the camera then eases over 500 ms with 30 or 100 of padding, chosen by
     * DeviceEnvironment.isWebViewAvailable().
     */
    private fun setCameraFocus(map: MapboxMap?) {
        if (map == null) return
        val points = coordinates.map { coordinateValue ->
            createPoint(coordinateValue.lat?.toDouble() ?: 0.0, coordinateValue.lon?.toDouble() ?: 0.0)
        }
        val filtered = points.filterNot {
            it.getLatitude() == 0.0 || it.getLongitude() == 0.0
        }
        val geometryBounds = LatLngBounds.LatLngBoundsBuilder()
            .addPoints(filtered)
            .build()
        val framingRadius = if (DeviceEnvironment.isWebViewAvailable()) 30.0 else 100.0
        map.easeCameraTo(
            cameraOptions = CameraOptionsFactory.forBounds(map, geometryBounds, framingRadius),
            duration = 500L
        )
    }

    private fun setupAltitudeChart(chart: LineChart, altitudes: List<AIReportRentRoute.AltitudeValue>) {
        // The chart height is a third of the screen width, so a 1080-pixel-wide screen gives a
        // 360-pixel-high chart.
        val defaultWidth = resources.displayMetrics.widthPixels
        chart.layoutParams.apply {
            height = defaultWidth / 3
            chart.layoutParams = this
        }
        val maxDistance = altitudes.mapNotNull { it.distance }.maxOrNull()?.toFloat() ?: 0f
        // The x range always starts at 0, so its length is the largest distance.
        val distanceScale = getDistanceScale(0f, maxDistance)
        updateChartWidth(chart, distanceScale)
        chart.apply {
            //初期化
            setScaleEnabled(false)
            description = null
            setPinchZoom(false)
            setDrawGridBackground(false)
            fitScreen()

            // グリッドの色
            val gridLineColorHex = ContextCompat.getColor(context, R.color.ai_report_chart_grid)
            // X軸設定
            xAxis.apply {
                position = XAxis.XAxisPosition.BOTTOM
                valueFormatter = DistanceAxisFormatter()
                textSize = 10f
                labelCount = distanceScale
                // The x axis bounds are written straight to the library's fields rather than
                // through its setters.
                mAxisMinimum = 0f
                mAxisMaximum = maxDistance
                setDrawGridLines(true)
                gridColor = gridLineColorHex
            }

            axisRight.isEnabled = false

            // Y軸設定
            axisLeft.apply {
                valueFormatter = AltitudeAxisFormatter()
                val altitudeValues = altitudes.mapNotNull { it.altitude }
                // Both bounds are padded to a multiple of 5 with one extra step beyond the data.
                // For a minimum of 12.3, floor(2.46)=2, so the bound is (2-1)*5=5. For a maximum
                // of 47.8, ceil(9.56)=10, so the bound is 11*5=55.
                // With no altitude at all, the bounds are taken from 0, where the entries are drawn.
                val altitudeMin = (floor((altitudeValues.minOfOrNull { it } ?: 0.0) / 5) - 1) * 5
                val altitudeMax = (ceil((altitudeValues.maxOfOrNull { it } ?: 0.0) / 5) + 1) * 5
                // The y label count is capped at the range in metres; a data range of 1 to 3 gives
                // bounds of -5 and 10, so the range is 15.
                val granularity: Int = (altitudeMax - altitudeMin).roundToInt()
                if (granularity < labelCount) {
                    labelCount = granularity
                }
                axisMinimum = altitudeMin.toFloat()
                axisMaximum = altitudeMax.toFloat()
                mAxisMinimum = altitudeMin.toFloat()
                setDrawGridLines(true)
                gridColor = gridLineColorHex
                // The limit line marks the top bound, so the chart gets a ruled top edge at the
                // padded maximum.
                val line = LimitLine(altitudeMax.toFloat())
                line.lineColor = gridLineColorHex
                removeAllLimitLines()
                addLimitLine(line)
            }

            val legend = legend
            legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            legend.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
            legend.orientation = Legend.LegendOrientation.HORIZONTAL
            legend.setDrawInside(false)
            // The legend is set up and then turned off, so none is drawn.
            legend.isEnabled = false
        }
    }

    /**
     * The chart keeps the screen width while all labels fit; otherwise it grows to the left margin
     * plus one chart-width dimension per label, so the profile scrolls sideways instead of
     * squeezing.
     */
    private fun updateChartWidth(chart: LineChart, total: Int) {
        val defaultWidth = context.resources.displayMetrics.widthPixels
        val param = chart.layoutParams
        val width =
            resources.getDimensionPixelSize(R.dimen.ai_report_route_chart_left)
        val xAxisWidth = total * resources.getDimensionPixelSize(R.dimen.ai_report_route_chart_width)
        when {
            (xAxisWidth <= defaultWidth) -> {
                param.width = defaultWidth
            }
            else -> {
                param.width = width + xAxisWidth
            }
        }
        chart.layoutParams = param
    }

    // ラベルが10個未満になる最小の間隔を選び、その間隔でのラベル数を返す
    private fun getDistanceScale(minDistance: Float, maxDistance: Float): Int {
        // For a range of 830.2, the steps 1 to 50 all give 10 or more labels and 100 gives 8.3, so
        // the scale is 100 and the result is ceil(8.302) = 9. Ranges of 5000 or more fall back to
        // 1000, and a range of 0 returns 0.
        val altitudeMinMax = abs(maxDistance - minDistance)
        val xAxisLabelList = listOf(1, 2, 5, 10, 50, 100, 200, 250, 500)
        val scale = xAxisLabelList.firstOrNull { (altitudeMinMax / it).let { value -> value < 10 } }
            ?: 1000
        return ceil((altitudeMinMax / scale).toDouble()).toInt()
    }

    /**
     * A missing distance or altitude is plotted as 0, and entries keep the sorted order from
     * updateAltitude.
     */
    private fun setAltitudeData(chart: LineChart, altitudes: List<AIReportRentRoute.AltitudeValue>) {
        val entries: ArrayList<Entry> = ArrayList()
        altitudes.forEach {
            entries.add(
                Entry(
                    it.distance?.toFloat() ?: 0f,
                    it.altitude?.toFloat() ?: 0.toFloat()
                )
            )
        }
        val set = LineDataSet(entries, "")
        // A zero colour makes tap highlights invisible.
        set.setHighLightColor(0)
        set.mode = LineDataSet.Mode.CUBIC_BEZIER
        set.setCubicIntensity(0.2f)
        set.setDrawFilled(true)
        set.setDrawCircles(false)

        set.lineWidth = 2f
        set.circleRadius = 4f
        set.setColor(ContextCompat.getColor(context, R.color.ai_report_route_chart_map_height))

        set.fillAlpha = 48
        set.fillColor = ContextCompat.getColor(context, R.color.ai_report_route_chart_map_height)

        set.setDrawHighlightIndicators(false)
        // The fill is drawn down to the y axis minimum set in setupAltitudeChart, so the area
        // under the curve reaches the chart's lower edge.
        set.fillFormatter = IFillFormatter { _, _ ->
            altitudeChart.axisLeft.axisMinimum
        }
        val data = LineData(set)
        data.setDrawValues(false)
        chart.data = data
        chart.invalidate()
    }

    /**
     * A null value would be written as its string form; the callers here pass values already
     * checked or computed.
     */
    private fun appendNumber(builder: SpannableStringBuilder, value: Int?) {
        StringUtils.appendStyledText(builder, context, value.toString(), R.style.text_color_ai_gray_bold_16dp)
    }

    /**
     * The summary coordinates are read as "lat,lon"; only a string that splits into exactly two
     * parts adds the building as a first entry, for example "35.68,139.76" gives lat "35.68" and
     * lon "139.76". The result is a new list, and the passed list is not changed.
     */
    private fun prependSummaryFacility(
        summaryContextValueObject: AIReportSummaryContextValueObject?,
        facilities: List<AIReportRentRoute.FacilityValue>
    ): MutableList<AIReportRentRoute.FacilityValue> {
        val coordinates = summaryContextValueObject?.coordinates?.split(",")
        val stationFacility = if (!coordinates.isNullOrEmpty() && coordinates.size == 2) {
            mutableListOf(
                AIReportRentRoute.FacilityValue(
                    coordinate = AIReportRentRoute.CoordinateValue(
                        lat = coordinates[0],
                        lon = coordinates[1]
                    ),
                    name = summaryContextValueObject.buildingName
                )
            )
        } else {
            mutableListOf()
        }
        stationFacility.addAll(facilities)
        return stationFacility
    }

    /**
     * scChange is in tenths of a zoom level, so zooming in by 3 from 14.0 gives 14.3; a missing
     * map or zoom makes this do nothing.
     */
    private fun changeZoom(isIn: Boolean, scChange: Int) {
        mapboxMap?.getCameraPosition()?.let { position ->
            val currentZoom = position.zoom ?: return
            val newZoom = when {
                isIn -> (currentZoom + scChange.toDouble() / 10)
                else -> currentZoom - scChange.toDouble() / 10
            }
            mapboxMap?.let {
                it.easeCameraTo(cameraOptions = CameraOptionsFactory.forZoom(newZoom))
            }
        }
    }

    /**
     * Without the seek bar the method returns early, so the zoom buttons are left unwired as well.
     */
    private fun setupZoomControls() {
        val seekBar = findViewById<SeekBar>(R.id.search_map_zoomBar)
        seekBar ?: return

        // Any earlier listener is cleared before the spring-back listener is attached.
        seekBar.setOnSeekBarChangeListener(null)
        setSeekBarListener(seekBar)

        findViewById<View>(R.id.search_map_zoomIn)?.setOnClickListener {
            changeZoom(true, 3)
        }
        findViewById<View>(R.id.search_map_zoomOut)?.setOnClickListener {
            changeZoom(false, 3)
        }
    }

    /**
     * A null distance sorts as 0, which places it with the start of the route.
     */
    class ComparatorAltitude : Comparator<AIReportRentRoute.AltitudeValue> {
        override fun compare(lhs: AIReportRentRoute.AltitudeValue, rhs: AIReportRentRoute.AltitudeValue): Int {
            return (lhs.distance ?: 0.0).compareTo(rhs.distance ?: 0.0)
        }
    }

    /**
     * Distances show as whole metres, so 830.2 is labelled "830m".
     */
    private class DistanceAxisFormatter : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            return "%.0fm".format(value)
        }
    }

    /**
     * Altitudes use the same whole-metre labels as the distance axis, so -5.0 reads "-5m".
     */
    private class AltitudeAxisFormatter : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            return "%.0fm".format(value)
        }
    }

    companion object
}
