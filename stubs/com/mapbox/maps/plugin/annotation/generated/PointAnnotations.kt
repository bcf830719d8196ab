// Stand-in for the Mapbox Maps SDK v10 point annotations (com.mapbox.maps.plugin.annotation.generated).
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PointAnnotation internal constructor(val id: Long, var point: Point) {
    var iconImage: String? = null
    var iconOffset: List<Double>? = null
    var symbolSortKey: Double? = null
    /**
     * Kept but not drawn: icons keep their bitmap's own size whatever iconSize says and are
     * centred whatever iconAnchor says, and no text appears, while the SDK scales, anchors and
     * labels them.
     */
    var iconSize: Double? = null
    var iconAnchor: IconAnchor? = null
    var textField: String? = null
    var textAnchor: TextAnchor? = null
    var textOffset: List<Double>? = null
    var textColorString: String? = null
    var textSize: Double? = null
    internal var iconBitmap: Bitmap? = null
    private var data: JsonElement? = null

    fun getData(): JsonElement? = data

    fun setData(jsonElement: JsonElement?) {
        data = jsonElement
    }
}

class PointAnnotationOptions {
    private var point: Point? = null
    private var iconImage: String? = null
    private var iconOffset: List<Double>? = null
    private var symbolSortKey: Double? = null
    private var data: JsonElement? = null
    private var iconBitmap: Bitmap? = null
    private var iconSize: Double? = null
    private var iconAnchor: IconAnchor? = null
    private var textField: String? = null
    private var textAnchor: TextAnchor? = null
    private var textOffset: List<Double>? = null
    private var textColor: String? = null
    private var textSize: Double? = null

    fun withPoint(point: Point) = apply { this.point = point }
    fun withIconImage(iconImage: String) = apply { this.iconImage = iconImage }
    fun withIconImage(bitmap: Bitmap) = apply { this.iconBitmap = bitmap }
    fun withIconSize(iconSize: Double) = apply { this.iconSize = iconSize }
    fun withIconAnchor(iconAnchor: IconAnchor) = apply { this.iconAnchor = iconAnchor }
    fun withTextField(textField: String) = apply { this.textField = textField }
    fun withTextAnchor(textAnchor: TextAnchor) = apply { this.textAnchor = textAnchor }
    fun withTextOffset(textOffset: List<Double>) = apply { this.textOffset = textOffset }
    fun withTextColor(textColor: String) = apply { this.textColor = textColor }
    fun withTextSize(textSize: Double) = apply { this.textSize = textSize }
    fun withIconOffset(iconOffset: List<Double>) = apply { this.iconOffset = iconOffset }
    fun withSymbolSortKey(symbolSortKey: Double) = apply { this.symbolSortKey = symbolSortKey }
    fun withData(data: JsonElement) = apply { this.data = data }

    internal fun build(id: Long): PointAnnotation {
        val annotation = PointAnnotation(id, point ?: throw IllegalArgumentException("point is required"))
        annotation.iconImage = iconImage
        annotation.iconOffset = iconOffset
        annotation.symbolSortKey = symbolSortKey
        annotation.setData(data)
        annotation.iconBitmap = iconBitmap
        annotation.iconSize = iconSize
        annotation.iconAnchor = iconAnchor
        annotation.textField = textField
        annotation.textAnchor = textAnchor
        annotation.textOffset = textOffset
        annotation.textColorString = textColor
        annotation.textSize = textSize
        return annotation
    }
}

fun interface OnPointAnnotationClickListener {
    fun onAnnotationClick(annotation: PointAnnotation): Boolean
}

class PointAnnotationManager internal constructor(private val plugin: AnnotationPlugin) {
    private val items = LinkedHashMap<Long, PointAnnotation>()
    internal val clickListeners = mutableListOf<OnPointAnnotationClickListener>()
    /**
     * These four are stored but unused: every icon is drawn even where it overlaps another, while
     * the SDK hides colliding symbols unless overlap is allowed.
     */
    var iconAllowOverlap: Boolean? = null
    var iconIgnorePlacement: Boolean? = null
    var textAllowOverlap: Boolean? = null
    var textIgnorePlacement: Boolean? = null

    val annotations: List<PointAnnotation>
        get() = items.values.toList()

    fun create(option: PointAnnotationOptions): PointAnnotation {
        val annotation = option.build(nextId++)
        items[annotation.id] = annotation
        plugin.mapView.invalidate()
        return annotation
    }

    fun create(options: List<PointAnnotationOptions>): List<PointAnnotation> = options.map { create(it) }

    fun update(annotation: PointAnnotation) {
        if (items.containsKey(annotation.id)) items[annotation.id] = annotation
        plugin.mapView.invalidate()
    }

    fun delete(annotation: PointAnnotation) {
        items.remove(annotation.id)
        plugin.mapView.invalidate()
    }

    fun deleteAll() {
        items.clear()
        plugin.mapView.invalidate()
    }

    fun addClickListener(listener: OnPointAnnotationClickListener): Boolean = clickListeners.add(listener)

    fun removeClickListener(listener: OnPointAnnotationClickListener): Boolean = clickListeners.remove(listener)

    private companion object {
        var nextId = 0L
    }
}

fun AnnotationPlugin.createPointAnnotationManager(): PointAnnotationManager =
    PointAnnotationManager(this).also { managers.add(it) }
