// Stand-in for the Mapbox Maps SDK v10 map listeners.
package com.mapbox.maps.plugin.delegates.listeners

import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData

fun interface OnCameraChangeListener {
    fun onCameraChanged(eventData: CameraChangedEventData)
}

fun interface OnMapLoadedListener {
    fun onMapLoaded()
}
