// Stand-in for the MapLibre Android SDK (see org.maplibre.android.MapLibre).
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import kotlin.math.hypot
import kotlin.math.pow

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** The map's view: a plain panel in the style's background colour; a tap is a map click. */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)

    init {
        setBackgroundColor(Color.rgb(0x0e, 0x1a, 0x2b))
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    /**
     * These do nothing, unlike MapLibre's MapView, which starts, pauses and releases its renderer
     * through them.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    /**
     * Every lift of a finger counts as a click; MapLibre instead pans and zooms the map on
     * gestures.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) map.click(PointF(event.x, event.y))
        return true
    }
}

/**
 * These flags change nothing here; in MapLibre they hide the attribution or logo and turn off
 * rotation.
 */
class UiSettings {
    var isAttributionEnabled = true
    var isLogoEnabled = true
    var isRotateGesturesEnabled = true
}

/** Plate carrée around the camera target: 256 * 2^zoom pixels span 360 degrees. */
class Projection(private val map: MapLibreMap, private val view: MapView) {
    /**
     * Latitude scales linearly, unlike MapLibre's Web Mercator, so points far from the target sit
     * elsewhere than MapLibre puts them.
     */
    private fun scale() = 256 * 2.0.pow(map.cameraPosition.zoom) / 360

    private fun centre() = map.cameraPosition.target ?: LatLng(0.0, 0.0)

    fun toScreenLocation(point: LatLng): PointF = PointF(
        (view.width / 2 + (point.longitude - centre().longitude) * scale()).toFloat(),
        (view.height / 2 - (point.latitude - centre().latitude) * scale()).toFloat(),
    )

    fun fromScreenLocation(point: PointF) = LatLng(
        centre().latitude - (point.y - view.height / 2) / scale(),
        centre().longitude + (point.x - view.width / 2) / scale(),
    )
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    val uiSettings = UiSettings()
    val projection = Projection(this, view)
    var cameraPosition = CameraPosition(null, 0.0)
    var style: Style? = null
        private set
    private val clickListeners = ArrayList<OnMapClickListener>()

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = builder.build()
        style = loaded
        view.post { callback.onStyleLoaded(loaded) }
    }

    /**
     * durationMs is ignored and the move is instant, whereas MapLibre animates over that time.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int = 0) {
        cameraPosition = update.apply(cameraPosition)
    }

    /** Features of the given layers' sources under the screen point (polygons by their box). */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val at = projection.fromScreenLocation(point)
        return layerIds.flatMap { id ->
            val source = style?.getLayerAs<Layer>(id)?.let { style?.getSourceAs<GeoJsonSource>(it.sourceId) }
            source?.features?.features().orEmpty().filter { f -> hit(f, point, at) }
        }
    }

    /**
     * Polygons match on their bounding box and points within 12 pixels, while MapLibre tests the
     * drawn shapes.
     */
    private fun hit(f: Feature, point: PointF, at: LatLng): Boolean = when (val g = f.geometry()) {
        is Polygon -> g.coordinates()[0].let { ring ->
            at.longitude in ring.minOf { it.longitude() }..ring.maxOf { it.longitude() } &&
                at.latitude in ring.minOf { it.latitude() }..ring.maxOf { it.latitude() }
        }
        is Point -> projection.toScreenLocation(LatLng(g.latitude(), g.longitude()))
            .let { hypot(it.x - point.x, it.y - point.y) <= 12f }
        else -> false
    }

    internal fun click(point: PointF) {
        val at = projection.fromScreenLocation(point)
        clickListeners.firstOrNull { it.onMapClick(at) }
    }
}

/** The style's sources and layers, read from its JSON. */
class Style private constructor(
    private val sources: Map<String, Source>,
    private val layers: Map<String, Layer>,
) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    @Suppress("UNCHECKED_CAST")
    fun <T : Layer> getLayerAs(id: String): T? = layers[id] as T?

    class Builder {
        private var json = "{}"

        fun fromJson(json: String) = apply { this.json = json }

        internal fun build(): Style {
            val o = JSONObject(json)
            val sources = LinkedHashMap<String, Source>()
            o.optJSONObject("sources")?.let { s ->
                for (id in s.keys()) {
                    val data = s.getJSONObject(id).opt("data")
                    sources[id] = GeoJsonSource(id, (data as? JSONObject)?.let { FeatureCollection.fromJson(it.toString()) })
                }
            }
            val layers = LinkedHashMap<String, Layer>()
            o.optJSONArray("layers")?.let { a ->
                for (i in 0 until a.length()) {
                    val l = a.getJSONObject(i)
                    val id = l.getString("id"); val source = l.optString("source")
                    layers[id] = when (l.getString("type")) {
                        "fill" -> FillLayer(id, source)
                        "line" -> LineLayer(id, source)
                        else -> Layer(id, source)
                    }
                }
            }
            return Style(sources, layers)
        }
    }
}
