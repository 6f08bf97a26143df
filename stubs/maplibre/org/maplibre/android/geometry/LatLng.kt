// Stand-in for the MapLibre Android SDK (see org.maplibre.android.MapLibre).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
