package listeners

import app.listing.LoadStatus
import jp.co.weltalin.android.realestate.models.entity.aireport.HistoryBuildingPriceEntity

/** Result of the BuildingPrice request: SUCCESS with the parsed answer, or FAILURE with null. */
fun interface BuildingPriceListener {
    fun onBuildingPriceLoaded(status: LoadStatus, result: HistoryBuildingPriceEntity?)
}
