// Stand-in for the Mapbox Maps SDK v10 style sources.
package com.mapbox.maps.extension.style.sources

abstract class Source(val sourceId: String)
