package listeners

import app.listing.LoadStatus
import jp.co.weltalin.android.realestate.models.entity.aireport.StatsArchiveEntity

/** Result of the StatsArchive request: SUCCESS with the parsed answer, or FAILURE with null. */
fun interface StatsArchiveListener {
    fun onStatsArchiveLoaded(status: LoadStatus, result: List<StatsArchiveEntity>?)
}
