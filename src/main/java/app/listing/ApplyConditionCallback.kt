package app.listing

import app.listing2.SearchCondition
import com.mapbox.geojson.Point

/** The map's side of the saved-condition dialog: move to a point, mark and apply a condition. */
interface ApplyConditionCallback {
    fun onCenterChanged(center: Point)
    fun matchesCondition(condition: SearchCondition): Boolean
    fun onConditionSelected(condition: SearchCondition)
}
