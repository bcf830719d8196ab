package inquiry

import app.alert.json.TransitJsonParser
import app.camera.MarkerHelper
import app.extensions.ResourceUtils
import app.listing.ConditionListener
import collection.CollectionUtils
import com.mapbox.maps.MapboxMap
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

/**
 * Draws route lines parsed from a JSON response onto the preview map.
 */
class MapStyleLoader(private val estateMapPreview: EstateMapPreview) : ConditionListener {
    /**
     * Errors are not handled, so the map keeps whatever it showed before.
     */
    override fun onStyleError(error: OkHttpCommonManager.Result) {
    }

    override fun applyMapStyle(styleJson: JSONObject) {
        // Parsing happens before loadStyle, so a JSONException means no style is loaded.
        try {
            val mapFragment = estateMapPreview.mapFragment
            val mapboxMap: MapboxMap? = mapFragment.findMapboxMap()
            // With no map found yet, the response is dropped.
            if (mapboxMap != null) {
                mapboxMap.loadStyle(
                    MarkerHelper.createLineStyle(
                        CollectionUtils.flatten(TransitJsonParser.Companion.parseRoutePaths(styleJson)),
                        lineWidth = 3.0,
                        color = ResourceUtils.getColor(estateMapPreview.topActivity, R.color.blue)
                    )
                )
            }
        } catch (e: JSONException) {
            // ignored
        }
    }
}
