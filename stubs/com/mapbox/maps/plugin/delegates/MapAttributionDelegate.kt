// Stand-in for the Mapbox Maps SDK v10 attribution delegate; the project's dialog manager ignores it.
package com.mapbox.maps.plugin.delegates

interface MapAttributionDelegate
