/*
 * Places icons on a Mapbox map, moves its camera, and turns coordinate strings and filter JSON
 * into points and panel lists. A marker icon comes from a drawable resource, a plain drawable or a
 * rendered view. Each icon is first registered as a style image under a name, and a point
 * annotation then refers to that name. A view-based icon is redrawn only when the view is
 * unmeasured or needs layout, so updateMarkerIcon can skip unchanged views. Coordinate strings
 * pass through hasValidCoordinates and parsePoint into points that fitCameraToPoints frames.
 */
package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import app.alert.json.JsonHelper
import app.endpoints.ApiUrls
import app.estate.ui.PropertyItem
import app.extensions.pixels
import app.listing2.ListingPanel
import app.mapbox.util.addImage
import app.mapbox.util.createPoint as createMapboxPoint
import app.mapbox.util.createZeroPoint
import app.mapbox.util.easeCameraTo
import app.mapbox.util.getStyle
import app.mapbox.util.withLatLng
import app.search4.AppConfig
import app.util2.StringUtils
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ResourceOptionsManager
import com.mapbox.maps.TileStoreUsageMode
import com.mapbox.maps.extension.style.StyleContract
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.style
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.AbstractMapFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own: every method works on the map, style, manager or data passed in, and
 * a null map or manager skips the part that needs it.
 */
object MarkerHelper {

  /**
   * Hands latitude then longitude, in that order, to the shared Mapbox helper, so every point
   * built in this object goes through the same conversion.
   */
  fun createPoint(lat: Double, lon: Double): Point {
    return createMapboxPoint(lat, lon)
  }

  // Draws a not yet measured or since changed view into a bitmap; a view unchanged since it was drawn yields null.
  private fun renderViewToBitmap(view: View): Bitmap? {
    // A view with no measured height, or one whose content asked for a new layout, is drawn. An unchanged
    // view returns null, so addViewMarker returns null and updateMarkerIcon leaves the marker unchanged.
    if (view.getMeasuredHeight() <= 0 || view.isLayoutRequested) {
      view.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
          View.MeasureSpec.UNSPECIFIED))
      val bitmap: Bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
      val canvas: Canvas = Canvas(bitmap)
      view.layout(0, 0, view.measuredWidth, view.measuredHeight)
      view.draw(canvas)
      return bitmap
    } else {
      return null
    }
  }

  // Marker
  fun addResourceMarker(topActivity: TopActivity, map: MapboxMap?, manager: PointAnnotationManager?, moveIcon: Boolean, @DrawableRes resId: Int, latLng: Point) {
    // The resource id, as text, serves as the style image name, so markers made from the same
    // resource share one image name.
    val drawable = ContextCompat.getDrawable(topActivity, resId)
    if (drawable != null) {
      map?.getStyle()?.apply {
        addImage(resId.toString(), drawable)
      }
      // The annotation is created whenever the manager is non-null; the image registration above
      // depends only on the map and its style.
      manager?.apply {
        create(
            PointAnnotationOptions().withLatLng(latLng).withIconImage(resId.toString())
                .also { if (moveIcon) it.withIconOffset(listOf(0.0, -16.0)) }
                .withSymbolSortKey(AbstractMapFragment.defaultSortKey())
        )
      }
    }
  }

  /**
   * Returns null in two cases: renderViewToBitmap gives no bitmap because the view is unchanged,
   * or the map or its style is missing. The icon is offset by (0, -16) and uses the selected sort
   * key, where addResourceMarker uses the default one. The image name is also stored in the
   * annotation data under image_name, so the annotation carries the name of its style image.
   */
  fun addViewMarker(mapboxMap: MapboxMap?, symbolManager: PointAnnotationManager?, imageName: String, view: View, latLng: Point): PointAnnotation? {
    val bitmap = renderViewToBitmap(view)
    return bitmap?.let {
      // The style is looked up only after rendering, so a missing style still costs one render and
      // leaves the view laid out.
      val style = mapboxMap?.getStyle() ?: return null
      style.addImage(imageName, it)
      symbolManager?.create(
          PointAnnotationOptions().withLatLng(latLng).withIconImage(imageName)
              .withIconOffset(listOf(0.0, -16.0))
              .withSymbolSortKey(
                  AbstractMapFragment.selectedSortKey()
              ).also { symbolOptions ->
                symbolOptions.withData(
                    JsonObject().apply {
                      addProperty("image_name", imageName)
                    }
                )
              }
      )
    }
  }

  /**
   * Unlike addViewMarker, the image name comes from StringUtils.generateName instead of the
   * caller, and the annotation uses the default sort key. The generated name is kept under
   * image_name in the annotation data, as well as in the icon image.
   */
  fun addDrawableMarker(mapboxMap: MapboxMap?, symbolManager: PointAnnotationManager?, drawable: Drawable, latLng: Point): PointAnnotation? {
    val resIdName = StringUtils.generateName()
    val style = mapboxMap?.getStyle() ?: return null
    style.addImage(resIdName, drawable)
    return symbolManager?.create(
        PointAnnotationOptions().withLatLng(latLng).withIconImage(resIdName)
            .withIconOffset(listOf(0.0, -16.0))
            .withSymbolSortKey(
                AbstractMapFragment.defaultSortKey()
            ).also { symbolOptions ->
              symbolOptions.withData(
                  JsonObject().apply {
                    addProperty("image_name", resIdName)
                  }
              )
            }
    )
  }

  /**
   * Same rendering rule as addViewMarker: an unchanged view returns early and the annotation keeps
   * its old icon. Otherwise the new bitmap is registered under imageName, the symbol is pointed at
   * that name, and manager.update is given the changed symbol.
   */
  fun updateMarkerIcon(symbol: PointAnnotation, map: MapboxMap?, manager: PointAnnotationManager?, imageName: String, view: View) {
    val bitmap = renderViewToBitmap(view)
    if (bitmap == null) {
      return
    }
    val style = map?.getStyle() ?: return
    style.addImage(imageName, bitmap)
    symbol.iconImage = imageName
    manager?.update(symbol)
  }

  /**
   * Creates no annotations. It reads each item's catchImg as latitude and propertyName as
   * longitude, keeps only pairs that pass hasValidCoordinates, and frames the camera on them. For
   * example, items ("35.1", "139.2") and ("0", "139.0") leave one point, so the camera centers on
   * it.
   */
  fun addItemMarkers(map: MapboxMap?, items: List<PropertyItem>, padding: Int = 50.pixels) {
    if (map == null) return
    val points: ArrayList<Point> = arrayListOf()
    items.forEach { item ->
      if (hasValidCoordinates(item.catchImg, item.propertyName)) {
        // The !! cannot throw here because hasValidCoordinates has just rejected null for both
        // values.
        val lat = item.catchImg!!
        val lng = item.propertyName!!
        // parsePoint returns AppConfig.defaultLocation for non-numeric text such as "abc", so such
        // an item still adds a point.
        points.add(parsePoint(lat, lng))
      }
    }
    fitCameraToPoints(map, points, padding)
  }

  fun parseCoordinates(latitude: String?, longitude: String?, isSwap: Boolean): Point {
    // Null or empty input becomes "0", which parses, so that axis comes out as zero instead of
    // falling back to the default location.
    val coordLat = if (latitude.isNullOrEmpty()) "0" else latitude
    val coordLng = if (longitude.isNullOrEmpty()) "0" else longitude
    // With isSwap the arguments trade places: ("35.6", "139.7", true) reaches parsePoint as lat
    // "139.7" and lon "35.6".
    return if (isSwap) parsePoint(coordLng, coordLat) else parsePoint(coordLat, coordLng)
  }

  fun parsePoint(lat: String, lon: String): Point {
    // Only NumberFormatException is caught. Both strings must parse, or the whole result becomes
    // AppConfig.defaultLocation: ("35.6", "x") gives the default point, not one built from the
    // latitude alone.
    return try {
      createPoint(lat.toDouble(), lon.toDouble())
    } catch (e: NumberFormatException) {
      AppConfig.defaultLocation
    }
  }

  fun createLineStyle(lines: List<Point>, lineOpacity: Double = 1.0, lineWidth: Double = 3.0, lineColor: Int): StyleContract.StyleExtension {
    // A line needs at least two points, so an empty or single-point list returns the base style
    // with no source or layer.
    if (lines.isEmpty() || lines.size == 1) return style(ApiUrls.MAPBOX_NORMAL_STYLE.toString()) {}
    // Each point is rebuilt through createPoint from its own latitude and longitude.
    val points: List<Point> = lines.map { createPoint(it.latitude(), it.longitude()) }
    val feature = Feature.fromGeometry(LineString.fromLngLats(points))
    val collection = FeatureCollection.fromFeatures(listOf(feature))
    return style(ApiUrls.MAPBOX_NORMAL_STYLE.toString()) {
      +geoJsonSource("line-source") {
        featureCollection(collection)
      }

      +lineLayer("line-id", "line-source") {
        lineCap(LineCap.ROUND)
        lineJoin(LineJoin.ROUND)
        lineOpacity(lineOpacity)
        lineWidth(lineWidth)
        lineColor(lineColor)
      }
    }
  }

  /**
   * Maps each entry's key to its list of panels. An entry whose key repeats an earlier one
   * replaces that earlier list. getJSONObject and getJSONArray throw JSONException when an element
   * is not an object or value is missing or not an array, which aborts the whole parse.
   */
  fun parseFilterItems(jsonArray: JSONArray): HashMap<String, ArrayList<ListingPanel>> {
    val items: HashMap<String, ArrayList<ListingPanel>> = hashMapOf()
    (0 until jsonArray.length()).forEach{ index ->
      val item: JSONObject = jsonArray.getJSONObject(index)
      val key = JsonHelper.getStringOrEmpty(item, "key")
      val value: ArrayList<ListingPanel> = arrayListOf()
      val data: JSONArray = item.getJSONArray("value")
      (0 until data.length()).forEach { i ->
        val panelItem: JSONObject = data.getJSONObject(i)
        val type = JsonHelper.getStringOrEmpty(panelItem, "type")
        // Panels with an empty type are skipped. Any other type, even one outside 1 to 4, still
        // yields a panel, with only pageNumber set.
        if (TextUtils.isEmpty(type).not()) {
          val panel: ListingPanel = ListingPanel().apply {
            pageNumber = type
            when(type) {
              "1" -> {
                // isVisible becomes true only when checkBoxEnable reads "true" by
                // StringUtils.isEqual. A present key with any other text sets it false, and an
                // absent key leaves the ListingPanel default.
                if (panelItem.has("checkBoxEnable")) {
                  isVisible = StringUtils.isEqual(JsonHelper.getStringOrEmpty(panelItem, "checkBoxEnable"), "true")
                }
                if (panelItem.has("checkBoxLabel")) {
                  heading = JsonHelper.getStringOrEmpty(panelItem, "checkBoxLabel")
                }
              }
              "2" -> {
                if (panelItem.has("singleSelectedParam")) {
                  subtitle = JsonHelper.getStringOrEmpty(panelItem, "singleSelectedParam")
                }
              }
              "3" -> {
                // Type 3 stores its from value in sortKey and its to value in filterText.
                if (panelItem.has("multiSelectedFromParam")) {
                  sortKey = JsonHelper.getStringOrEmpty(panelItem, "multiSelectedFromParam")
                }
                if (panelItem.has("multiSelectedToParam")) {
                  filterText = JsonHelper.getStringOrEmpty(panelItem, "multiSelectedToParam")
                }
              }
              "4" -> {
                if (panelItem.has("keywordLabel")) {
                  caption = JsonHelper.getStringOrEmpty(panelItem, "keywordLabel")
                }
              }
            }
          }
          value.add(panel)
        }
      }
      items[key] = value
    }
    return items
  }

  fun initMapboxResources(context: Context) {
    // Sets the tile store usage mode to read-only on the default resource options for this
    // context.
    ResourceOptionsManager.getDefault(context, "YOUR_MAPBOX_ACCESS_TOKEN").update {
      tileStoreUsageMode(TileStoreUsageMode.READ_ONLY)
    }
  }

  fun moveCameraTo(map: MapboxMap?, latLng: Point) {
    // A null map makes this a no-op; otherwise the camera eases to options that
    // CameraOptionsFactory builds to center on the point.
    map?.easeCameraTo(
        CameraOptionsFactory.forCenter(latLng)
    )
  }

  fun fitCameraToPoints(map: MapboxMap?, latLngs: List<Point>, padding: Int = 50.pixels) {
    if (map == null) return
    // Two or more points are framed by their bounds, with the Int padding passed on as a double.
    // One point is centered, and an empty list leaves the camera where it is.
    if (latLngs.size >= 2) {
      val latLngBounds: LatLngBounds =
          LatLngBounds.LatLngBoundsBuilder().apply { addPoints(latLngs) }.build()
      map.easeCameraTo(
          CameraOptionsFactory.forBounds(map, latLngBounds, padding.toDouble())
      )
    } else if (latLngs.size == 1) {
      map.easeCameraTo(
          CameraOptionsFactory.forCenter(latLngs.first())
      )
    }
  }

  fun hasValidCoordinates(lat: String?, lon: String?): Boolean {
    // Rejects null, empty text and the exact text "0" for either value. "0.0" still passes, so a
    // caller can still get a zero coordinate.
    return (lat != null && lat.isNotEmpty() && lat != "0") && (lon != null && lon.isNotEmpty() && lon != "0")
  }

  fun getPrefectureLocation(code: String?): Point {
    // Codes are compared as text, so they must have two digits: "01" matches but "1" does not. The
    // 47 codes are checked in order, and each gives one fixed point.
    return when {
      StringUtils.isEqual(code, "01") -> {
        createPoint(43.0645141, 141.3468570)
      }
      StringUtils.isEqual(code, "02") -> {
        createPoint(40.8242930, 140.7400790)
      }
      StringUtils.isEqual(code, "03") -> {
        createPoint(39.7034889, 141.1525838)
      }
      StringUtils.isEqual(code, "04") -> {
        createPoint(38.2688145, 140.8722936)
      }
      StringUtils.isEqual(code, "05") -> {
        createPoint(39.7183022, 140.1020779)
      }
      StringUtils.isEqual(code, "06") -> {
        createPoint(38.2404381, 140.3632276)
      }
      StringUtils.isEqual(code, "07") -> {
        createPoint(37.7500565, 140.4674066)
      }
      StringUtils.isEqual(code, "08") -> {
        createPoint(36.3418384, 140.4468211)
      }
      StringUtils.isEqual(code, "09") -> {
        createPoint(36.5658890, 139.8835588)
      }
      StringUtils.isEqual(code, "10") -> {
        createPoint(36.3906726, 139.0604056)
      }
      StringUtils.isEqual(code, "11") -> {
        createPoint(35.8569542, 139.6488843)
      }
      StringUtils.isEqual(code, "12") -> {
        createPoint(35.6050599, 140.1233229)
      }
      StringUtils.isEqual(code, "13") -> {
        createPoint(35.6895513, 139.6918196)
      }
      StringUtils.isEqual(code, "14") -> {
        createPoint(35.4476014, 139.6425139)
      }
      StringUtils.isEqual(code, "15") -> {
        createPoint(37.9022962, 139.0234809)
      }
      StringUtils.isEqual(code, "16") -> {
        createPoint(36.6951262, 137.2110713)
      }
      StringUtils.isEqual(code, "17") -> {
        createPoint(36.5947086, 136.6255525)
      }
      StringUtils.isEqual(code, "18") -> {
        createPoint(36.0652360, 136.2217574)
      }
      StringUtils.isEqual(code, "19") -> {
        createPoint(35.6641568, 138.5684482)
      }
      StringUtils.isEqual(code, "20") -> {
        createPoint(36.6511824, 138.1808607)
      }
      StringUtils.isEqual(code, "21") -> {
        createPoint(35.3911155, 136.7224236)
      }
      StringUtils.isEqual(code, "22") -> {
        createPoint(34.9767590, 138.3831426)
      }
      StringUtils.isEqual(code, "23") -> {
        createPoint(35.1799513, 136.9065476)
      }
      StringUtils.isEqual(code, "24") -> {
        createPoint(34.7302876, 136.5084019)
      }
      StringUtils.isEqual(code, "25") -> {
        createPoint(35.0044219, 135.8683838)
      }
      StringUtils.isEqual(code, "26") -> {
        createPoint(35.0209073, 135.7553522)
      }
      StringUtils.isEqual(code, "27") -> {
        createPoint(34.6862024, 135.5196446)
      }
      StringUtils.isEqual(code, "28") -> {
        createPoint(34.6911878, 135.1832203)
      }
      StringUtils.isEqual(code, "29") -> {
        createPoint(34.6853343, 135.8328057)
      }
      StringUtils.isEqual(code, "30") -> {
        createPoint(34.2260111, 135.1675024)
      }
      StringUtils.isEqual(code, "31") -> {
        createPoint(35.5036316, 134.2379467)
      }
      StringUtils.isEqual(code, "32") -> {
        createPoint(35.4723533, 133.0506075)
      }
      StringUtils.isEqual(code, "33") -> {
        createPoint(34.6614730, 133.9342667)
      }
      StringUtils.isEqual(code, "34") -> {
        createPoint(34.3961764, 132.4594192)
      }
      StringUtils.isEqual(code, "35") -> {
        createPoint(34.1859892, 131.4706571)
      }
      StringUtils.isEqual(code, "36") -> {
        createPoint(34.0657200, 134.5593595)
      }
      StringUtils.isEqual(code, "37") -> {
        createPoint(34.3401099, 134.0434737)
      }
      StringUtils.isEqual(code, "38") -> {
        createPoint(33.8418316, 132.7658276)
      }
      StringUtils.isEqual(code, "39") -> {
        createPoint(33.5598282, 133.5310288)
      }
      StringUtils.isEqual(code, "40") -> {
        createPoint(33.6061697, 130.4181138)
      }
      StringUtils.isEqual(code, "41") -> {
        createPoint(33.2493522, 130.2993189)
      }
      StringUtils.isEqual(code, "42") -> {
        createPoint(32.7498406, 129.8675980)
      }
      StringUtils.isEqual(code, "43") -> {
        createPoint(32.7896237, 130.7412586)
      }
      StringUtils.isEqual(code, "44") -> {
        createPoint(33.2385720, 131.6124272)
      }
      StringUtils.isEqual(code, "45") -> {
        createPoint(31.9112417, 131.4238020)
      }
      StringUtils.isEqual(code, "46") -> {
        createPoint(31.5601044, 130.5579912)
      }
      StringUtils.isEqual(code, "47") -> {
        createPoint(26.2124317, 127.6810864)
      }
      else -> {
        // Any code that matches none of the 47 gets createZeroPoint, not the
        // AppConfig.defaultLocation that parsePoint falls back to.
        createZeroPoint()
      }
    }
  }
}
