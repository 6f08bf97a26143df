// Stand-in for the MapLibre Android SDK (its native renderer does not load on this JVM): only the
// members the app's MapScreen calls. It keeps the style's sources, layer filters and the camera,
// and turns taps into map clicks, but draws no map.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        @JvmStatic
        fun getInstance(context: Context): MapLibre = instance
    }
}
