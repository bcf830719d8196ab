package listeners

import app.listing.LoadStatus
import jp.co.weltalin.android.realestate.models.entity.aireport.PropertyStatsEntity

/** Result of the PropertyStats request: SUCCESS with the parsed answer, or FAILURE with null. */
fun interface PropertyStatsListener {
    fun onPropertyStatsLoaded(status: LoadStatus, result: PropertyStatsEntity?)
}
