/*
 * Returned from a Compose DisposableEffect: on dispose it detaches the lifecycle observer, then
 * runs the MapView's pause, stop and destroy callbacks in that order.
 */
package com.obmedor.remote

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.maps.MapView

class MapScreenDisposable(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
        mapView.onPause(); mapView.onStop(); mapView.onDestroy()
    }
}
