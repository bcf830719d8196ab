// Stand-in for the Mapbox Maps SDK v10 camera-changed event data.
package com.mapbox.maps.extension.observable.eventdata

class CameraChangedEventData(val begin: Long, val end: Long?)
