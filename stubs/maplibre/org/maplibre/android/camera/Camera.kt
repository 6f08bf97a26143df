// Stand-in for the MapLibre Android SDK (see org.maplibre.android.MapLibre).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

data class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

/** A camera move, applied at once (the stand-in does not animate). */
fun interface CameraUpdate {
    fun apply(from: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double) = CameraUpdate { CameraPosition(target, zoom) }
    @JvmStatic
    fun zoomIn() = CameraUpdate { it.copy(zoom = it.zoom + 1) }
    @JvmStatic
    fun zoomOut() = CameraUpdate { it.copy(zoom = it.zoom - 1) }
}
