// Stand-in for the Mapbox common TelemetryUtils: keeps the opt-in state; nothing is sent.
package com.mapbox.common

object TelemetryUtils {
    private var eventsCollectionState = true

    @JvmStatic
    fun setEventsCollectionState(enableCollection: Boolean, callback: Any?) {
        eventsCollectionState = enableCollection
    }

    @JvmStatic
    fun getEventsCollectionState(): Boolean = eventsCollectionState
}
