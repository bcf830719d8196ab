/*
 * Response listener that turns a route response into a line style on the preview's map. On success
 * it takes the map from the preview's base fragment, parses the JSON into route paths, flattens
 * them into one list, and builds a line style of width 3.0 in the blue colour resource before
 * loading it.
 */
package inquiry

import androidx.core.content.ContextCompat
import app.alert.json.TransitJsonParser
import app.camera.MarkerHelper
import app.listing.ConditionListener
import com.mapbox.maps.MapboxMap
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

class MapStyleLoader(private val estateMapPreview: EstateMapPreview) : ConditionListener {
    /**
     * A failed request does nothing here and leaves the map as it was.
     */
    override fun onFailure(error: OkHttpCommonManager.Result?) {
    }

    override fun onSuccess(response: JSONObject?) {
        // A JSONException from parsing is caught, so a malformed response leaves the current style
        // in place.
        try {
            val mapFragment = estateMapPreview.mapboxBaseFragment
            val mapboxMap: MapboxMap? = mapFragment.mapboxMap
            // With no map yet, the response is dropped and this class does not keep it for later.
            if (mapboxMap != null) {
                mapboxMap.loadStyle(
                    MarkerHelper.createLineStyle(
                        TransitJsonParser.parseRoutePaths(response).flatten(),
                        lineWidth = 3.0,
                        lineColor = ContextCompat.getColor(estateMapPreview.topActivity, R.color.blue)
                    )
                )
            }
        } catch (e: JSONException) {
            // ignored
        }
    }
}
