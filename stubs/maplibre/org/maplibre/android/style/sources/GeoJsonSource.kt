// Stand-in for the MapLibre Android SDK (see org.maplibre.android.MapLibre).
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

open class Source(val id: String)

/** Keeps the features last handed to it. */
class GeoJsonSource(id: String, var features: FeatureCollection? = null) : Source(id) {
    fun setGeoJson(features: FeatureCollection) {
        this.features = features
    }
}
