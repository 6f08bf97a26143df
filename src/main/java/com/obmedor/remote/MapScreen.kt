/*
 * Draws a MapLibre map of the stations in the state flows of App.instance.remote, with Maidenhead
 * squares, country dots, great-circle rays, a focus outline and the own-grid square. The MapView
 * is built once inside remember. Its style comes from the STYLE JSON. When that style has loaded,
 * the callback stores the map in mapRef, and this re-keys three LaunchedEffects that rewrite the
 * GeoJSON sources. A tap on a square or dot writes remote.focus, which both the focus effect and
 * the bottom strip read. File-level helpers convert grids to polygons and centres, tap points to
 * grids, and point pairs to great-circle lines, and look up country centres from the bundled
 * atlas, which is cached in a file-level var.
 */
package com.obmedor.remote

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * On-device MapLibre map: heard Maidenhead squares, call-first country dots for
 * calls without a grid, great-circle rays from your grid, a focus strip for the
 * tapped call and a legend row.
 */
@Composable
fun MapScreen() {
    val context = LocalContext.current
    // The same remote object supplies every flow below and also receives the focus written by the
    // tap listener.
    val remote = App.instance.remote
    val decodes by remote.decodes.collectAsState()
    val myGrid by remote.myGrid.collectAsState()
    val log by remote.log.collectAsState()
    val focus by remote.focus.collectAsState()
    val heardSt by remote.heardSt.collectAsState()

    // The MapView needs the Activity lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Null until the style callback runs, so effects that write sources return early until then;
    // setting it re-keys those effects so they run once the sources exist.
    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val mapView = remember {
        // MapLibre has to be initialised with a Context before a MapView is constructed.
        MapLibre.getInstance(context)
        MapView(context).apply {
            // There is no saved state to restore, and the later lifecycle calls come from the
            // observer in the DisposableEffect below.
            onCreate(null)
            getMapAsync { map ->
                map.uiSettings.apply {
                    isAttributionEnabled = false
                    isLogoEnabled = false
                    isRotateGesturesEnabled = false   // map stays north-up
                }
                // Tap a square or dot → focus strip for that call.
                map.addOnMapClickListener { point ->
                    val hits = map.queryRenderedFeatures(map.projection.toScreenLocation(point), "heard", "worked", "dots")
                    val top = hits.firstOrNull()
                    val call = top?.getStringProperty("call")
                    if (call != null) {
                        // The grid comes from the tap point, not from the feature: a tap at 52.3N
                        // 13.4E gives JO62, even on a dot placed at a country centre.
                        val grid = gridOf(point.latitude, point.longitude)
                        remote.focus.value = Focus(grid, call, top?.getStringProperty("entity") ?: "")
                        // Returning true consumes the click; a tap on empty map returns false and
                        // leaves the current focus as it is.
                        true
                    } else false
                }
                // Sources can only be written after this callback, which is why mapRef is set
                // inside it and not in getMapAsync.
                map.setStyle(Style.Builder().fromJson(STYLE)) { style ->
                    mapRef.value = map
                    // An empty grid falls back to JO50, whose centre is 50.5N 11E; zoom 1.8 is
                    // below the labels layer's minzoom of 2.5, so call labels first show up only
                    // after zooming in.
                    val home = gridCenter(myGrid.ifEmpty { "JO50" })
                    map.cameraPosition = org.maplibre.android.camera.CameraPosition.Builder()
                        .target(LatLng(home.first, home.second)).zoom(1.8).build()
                    style.getSourceAs<GeoJsonSource>("qth")?.setGeoJson(qthCollection(myGrid))
                }
            }
        }
    }

    // Forward Activity lifecycle to the map.
    DisposableEffect(lifecycleOwner) {
        // ON_CREATE is not forwarded because onCreate was already called when the view was built;
        // every other listed event goes to the same remembered MapView.
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        MapScreenDisposable(lifecycleOwner, obs, mapView)
    }

    // Paint heard squares (≥4-char grids, up to 80) and call-first dots at the
    // entity's country centre for calls without one (up to 120), with call
    // labels and great-circle rays from your grid.
    LaunchedEffect(decodes, myGrid, mapRef.value, heardSt) {
        // Both guards return until the style has loaded; the mapRef.value key reruns this block at
        // that point.
        val map = mapRef.value ?: return@LaunchedEffect
        val style = map.style ?: return@LaunchedEffect
        // Keyed by 4-char square, so the first decode in list order claims a square and insertion
        // order is kept for the source.
        val heard = LinkedHashMap<String, Feature>()
        val labels = ArrayList<Feature>()
        val rays = ArrayList<Feature>()
        // call-first dots, one per callsign
        val dots = LinkedHashMap<String, Feature>()
        // Rays are drawn only when the own grid has at least 4 characters; "JO62ab" is cut to JO62
        // before its centre is taken.
        val qth = if (myGrid.length >= 4) gridCenter(myGrid.take(4)) else null
        for (d in decodes) {
            // Decodes without a call are skipped, because the tap listener and labels depend on
            // the call property.
            if (d.call.isEmpty()) continue
            // ≥4-char grid → square, else a dot at the entity's country centre
            if (d.grid.length >= 4) {
                // Six-character grids collapse onto their square, e.g. JO62QM and JO62AA both map
                // to JO62, so only one call per square is shown.
                val g4 = d.grid.take(4)
                if (!heard.containsKey(g4)) {
                    // If the first two letters fall outside A–R or the digits are not digits,
                    // gridPolygon gives null and the decode adds neither a square nor a dot.
                    val poly = gridPolygon(g4) ?: continue
                    // st picks the tier colour; qso/qsl mark logged squares.
                    val hs = heardSt[d.call]
                    val f = Feature.fromGeometry(poly)
                    f.addStringProperty("call", d.call); f.addStringProperty("entity", d.entity)
                    // Calls with no heardSt entry get "qsx", which none of the style's match arms
                    // list, so they take the match's final default colour; qsl takes precedence
                    // over qso, and qso over st.
                    f.addStringProperty("st", hs?.st ?: "qsx")
                    f.addBooleanProperty("qso", hs?.qso ?: false); f.addBooleanProperty("qsl", hs?.qsl ?: false)
                    heard[g4] = f
                    val c = gridCenter(g4)
                    val lf = Feature.fromGeometry(Point.fromLngLat(c.second, c.first))
                    lf.addStringProperty("call", d.call); labels.add(lf)
                    if (qth != null) {
                        val r = Feature.fromGeometry(greatCircle(qth, c))
                        // Every ray is marked false here, so the rays layer's case expression
                        // always takes its second colour for these features.
                        r.addBooleanProperty("worked", false); rays.add(r)
                    }
                    // The break leaves the whole loop, so once 80 squares are held, later decodes
                    // add neither squares nor dots.
                    if (heard.size >= 80) break
                }
            } else {
                // Dots use continue rather than break, so reaching 120 dots still lets later
                // decodes add squares.
                if (dots.containsKey(d.call)) continue   // one dot per call
                if (dots.size >= 120) continue   // cap the number of dots
                // The first two characters of Flags.iso for the entity are matched against the
                // atlas "iso" property inside countryCentre.
                val cc = Flags.iso(d.entity).take(2)
                // No atlas entry for the code means no dot, no label and no ray for this call.
                val c = countryCentre(context, cc) ?: continue
                val dot = Feature.fromGeometry(Point.fromLngLat(c.second, c.first))
                dot.addStringProperty("call", d.call); dot.addStringProperty("entity", d.entity)
                val hs = heardSt[d.call]
                dot.addStringProperty("st", hs?.st ?: "qsx")
                dots[d.call] = dot
                // label offset north of the dot
                val cap = Feature.fromGeometry(Point.fromLngLat(c.second, c.first + 0.6))
                cap.addStringProperty("call", d.call); labels.add(cap)
                // ray-home too
                if (qth != null) {
                    val r = Feature.fromGeometry(greatCircle(qth, c))
                    r.addBooleanProperty("worked", false); rays.add(r)
                }
            }
        }
        // Each setGeoJson replaces the whole source, so calls that drop out of decodes disappear
        // on the next run; a source missing from the style is skipped by the safe call.
        style.getSourceAs<GeoJsonSource>("heard")?.setGeoJson(FeatureCollection.fromFeatures(heard.values.toList()))
        style.getSourceAs<GeoJsonSource>("rays")?.setGeoJson(FeatureCollection.fromFeatures(rays))
        style.getSourceAs<GeoJsonSource>("dots")?.setGeoJson(FeatureCollection.fromFeatures(dots.values.toList()))
        style.getSourceAs<GeoJsonSource>("labels")?.setGeoJson(FeatureCollection.fromFeatures(labels))
    }

    // Focus: outline the focused square, tint its country and fly to it.
    LaunchedEffect(focus, mapRef.value) {
        val f = focus ?: return@LaunchedEffect
        val map = mapRef.value ?: return@LaunchedEffect
        // A grid from gridOf always has valid characters, but a focus set elsewhere with a bad
        // grid stops here before anything changes.
        val poly = gridPolygon(f.grid) ?: return@LaunchedEffect
        map.style?.getSourceAs<GeoJsonSource>("focus")
            ?.setGeoJson(FeatureCollection.fromFeature(Feature.fromGeometry(poly)))
        // tint the entity's country; "--" matches nothing when it is unknown
        val iso = Flags.iso(f.entity).take(2).uppercase()
        val match = org.maplibre.android.style.expressions.Expression.eq(
            org.maplibre.android.style.expressions.Expression.get("iso"),
            org.maplibre.android.style.expressions.Expression.literal(iso.ifEmpty { "--" }))
        // Replacing the filter from the style's initial "--" swaps which country is tinted; only
        // one country matches at a time.
        map.style?.getLayerAs<org.maplibre.android.style.layers.FillLayer>("country-hl")?.setFilter(match)
        map.style?.getLayerAs<org.maplibre.android.style.layers.LineLayer>("country-hl-line")?.setFilter(match)
        // Zoom 4.5 is above the labels' minzoom, so call labels show once the 900 ms flight ends.
        val c = gridCenter(f.grid)
        map.animateCamera(
            org.maplibre.android.camera.CameraUpdateFactory.newLatLngZoom(LatLng(c.first, c.second), 4.5),
            900)
    }

    // Keep the QTH square current as the grid changes.
    LaunchedEffect(myGrid, mapRef.value) {
        // A grid shorter than 4 characters or invalid gives an empty collection, which clears the
        // dashed square.
        mapRef.value?.style?.getSourceAs<GeoJsonSource>("qth")?.setGeoJson(qthCollection(myGrid))
    }

    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)
                .clip(RoundedCornerShape(10.dp)).background(panel)
        ) {
            // The factory returns the remembered view, so recomposition reuses one MapView and its
            // loaded style.
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
            // zoom controls
            Column(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                // Before the style loads mapRef is null and the buttons do nothing.
                ZoomButton("+") { mapRef.value?.animateCamera(org.maplibre.android.camera.CameraUpdateFactory.zoomIn()) }
                Spacer(Modifier.padding(2.dp))
                ZoomButton("\u2212") { mapRef.value?.animateCamera(org.maplibre.android.camera.CameraUpdateFactory.zoomOut()) }
            }
            // Focus strip for the tapped call.
            focus?.let { f ->
                Row(
                    Modifier.align(Alignment.BottomStart).padding(8.dp)
                        .clip(RoundedCornerShape(8.dp)).background(elev)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Flag(f.entity, 18.dp)
                    Spacer(Modifier.width(6.dp))
                    val entity = if (f.entity.isNotEmpty()) " · ${f.entity}" else ""
                    Text("${f.call} · ${f.grid}$entity", color = ink, fontSize = 12.sp, fontFamily = mono)
                }
            }
        }
        // Legend: heard square count and own grid
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.Top) {
            // This counts distinct 4-char prefixes over all decodes, including invalid grids and
            // calls with no call sign, and ignores the 80-square cap, so it can exceed the number
            // of squares drawn.
            val heardGrids = decodes.mapNotNull { d ->
                d.grid.takeIf { it.length >= 4 }?.take(4)
            }.toSet().size
            Text(stringResource(R.string.map_heard) + " $heardGrids", color = dim, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            if (myGrid.isNotEmpty()) Text(myGrid, color = amber, fontSize = 11.sp, fontFamily = mono)
        }
    }
}

/**
 * clickable comes before padding in the chain, so the whole padded pill takes taps, not only the
 * text.
 */
@Composable
private fun ZoomButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(8.dp)).background(elev)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) { Text(label, color = ink, fontSize = 18.sp) }
}

// ── embedded map style: bundled offline country atlas and glyphs, empty sources filled at runtime ──
private const val STYLE = """
{
  "version": 8,
  "glyphs": "asset://map/fonts/{fontstack}/{range}.pbf",
  "sources": {
    "countries": { "type": "geojson", "data": "asset://map/countries.geojson" },
    "heard": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
    "worked": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
    "rays": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
    "focus": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
    "labels": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
    "dots": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
    "qth": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } }
  },
  "layers": [
    { "id": "bg", "type": "background", "paint": { "background-color": "#0e1a2b" } },
    { "id": "land", "type": "fill", "source": "countries", "paint": { "fill-color": "#1f2a36" } },
    { "id": "borders", "type": "line", "source": "countries", "paint": { "line-color": "#4a6078", "line-width": 0.8 } },
    { "id": "country-hl", "type": "fill", "source": "countries", "filter": ["==", ["get", "iso"], "--"], "paint": { "fill-color": "#e9a23b", "fill-opacity": 0.22 } },
    { "id": "country-hl-line", "type": "line", "source": "countries", "filter": ["==", ["get", "iso"], "--"], "paint": { "line-color": "#f3c76b", "line-width": 1.6 } },
    { "id": "worked", "type": "fill", "source": "worked", "paint": { "fill-color": "#e8c547", "fill-opacity": 0.3 } },
    { "id": "rays", "type": "line", "source": "rays", "paint": { "line-color": ["case", ["get", "worked"], "#e8c547", "#5aa9e6"], "line-width": 1.2, "line-opacity": 0.75 } },
    { "id": "heard", "type": "fill", "source": "heard", "paint": { "fill-color": ["case", ["get", "qsl"], "#e05252", ["get", "qso"], "#e8c547", ["match", ["get", "st"], "qrz", "#ff5a5a", "wanted", "#c77dff", "cqdx", "#2ec4b6", "cq", "#4cc26b", "wspr", "#f08a3c", "#4f8fd6"]], "fill-opacity": 0.35 } },
    { "id": "dots", "type": "circle", "source": "dots", "paint": { "circle-color": ["match", ["get", "st"], "qrz", "#ff5a5a", "wanted", "#c77dff", "cqdx", "#2ec4b6", "cq", "#4cc26b", "wspr", "#f08a3c", "#4f8fd6"], "circle-radius": 4.5, "circle-stroke-color": "#0e1a2b", "circle-stroke-width": 1.2 } },
    { "id": "focus", "type": "line", "source": "focus", "paint": { "line-color": "#ffffff", "line-width": 2.2 } },
    { "id": "heard-line", "type": "line", "source": "heard", "paint": { "line-color": ["case", ["get", "qsl"], "#e05252", ["get", "qso"], "#e8c547", ["match", ["get", "st"], "qrz", "#ff5a5a", "wanted", "#c77dff", "cqdx", "#2ec4b6", "cq", "#4cc26b", "wspr", "#f08a3c", "#4f8fd6"]], "line-width": 1.0, "line-opacity": 0.9 } },
    { "id": "qth", "type": "line", "source": "qth", "paint": { "line-color": "#ffffff", "line-width": 1.6, "line-dasharray": [2, 1.5], "line-opacity": 0.9 } },
    { "id": "labels", "type": "symbol", "source": "labels", "minzoom": 2.5,
      "layout": { "text-field": ["get", "call"], "text-font": ["Open Sans Semibold"], "text-size": 11, "text-allow-overlap": false },
      "paint": { "text-color": "#e4e6ea", "text-halo-color": "#0e1a2b", "text-halo-width": 1.2 } }
  ]
}
"""

/** Own 4-char grid square as a feature collection, empty when the grid is invalid. */
private fun qthCollection(grid: String): FeatureCollection {
    // The grid is cut to 4 characters first, so a 6-char locator outlines its 2°×1° square.
    val poly = gridPolygon(grid.take(4))
    return poly?.let { FeatureCollection.fromFeature(Feature.fromGeometry(it)) }
        ?: FeatureCollection.fromFeatures(emptyList())
}

// ── Maidenhead grid + country-centroid helpers ──

/** Maidenhead grid square (4-char) → corner-wound polygon. */
fun gridPolygon(g: String): Polygon? {
    // Upper-casing lets "jo50" through; characters after the fourth are ignored.
    val s = g.uppercase()
    // Field letters run A–R (18 fields), which covers 360° of longitude and 180° of latitude.
    if (s.length < 4 || s[0] !in 'A'..'R' || s[1] !in 'A'..'R' || !s[2].isDigit() || !s[3].isDigit()) return null
    // Each field letter adds 20° of longitude and each digit adds 2°: JO50 gives 9·20 − 180 + 5·2
    // = 10E.
    val lon = (s[0] - 'A') * 20.0 - 180 + (s[2] - '0') * 2.0
    // Each field letter adds 10° of latitude and each digit adds 1°: O is 14, so 140 − 90 + 0 =
    // 50N, and the square spans 10–12E and 50–51N.
    val lat = (s[1] - 'A') * 10.0 - 90 + (s[3] - '0') * 1.0
    val pts = arrayOf(
        Point.fromLngLat(lon, lat), Point.fromLngLat(lon + 2, lat),
        Point.fromLngLat(lon + 2, lat + 1), Point.fromLngLat(lon, lat + 1),
        Point.fromLngLat(lon, lat)
    )
    // The ring repeats its first corner to close, which GeoJSON polygons require; the corners run
    // counter-clockwise in lon/lat.
    return Polygon.fromLngLats(listOf(listOf(*pts)))
}

/** lat/lon → 4-char Maidenhead grid. */
fun gridOf(lat: Double, lon: Double): String {
    // Shifting puts longitude in 0–360 and latitude in 0–180, so the division below gives field
    // indices.
    val lo = lon + 180; val la = lat + 90
    // coerceIn keeps lon 180 or lat 90 inside field R instead of stepping past it.
    val a = ('A' + (lo / 20).toInt().coerceIn(0, 17))
    val b = ('A' + (la / 10).toInt().coerceIn(0, 17))
    // The remainder inside the 20° field, divided by 2, gives the square digit: 193.4 % 20 = 13.4,
    // so the digit is 6.
    val c = ('0' + ((lo % 20) / 2).toInt().coerceIn(0, 9))
    val d = ('0' + (la % 10).toInt().coerceIn(0, 9))
    return "$a$b$c$d"
}

/** Centre (lat, lon) of a grid square; short grids are padded with '5', invalid ones fall back to 50N 15E. */
fun gridCenter(g: String): Pair<Double, Double> {
    // Short grids are padded with '5', so "JO" becomes JO55 with centre 55.5N 11E; an empty string
    // becomes "5555", which fails the check below.
    val s = g.uppercase().padEnd(4, '5')
    if (s[0] in 'A'..'R' && s[1] in 'A'..'R' && s[2].isDigit() && s[3].isDigit()) {
        // Adding 1° of longitude and 0.5° of latitude moves from the south-west corner to the
        // middle of the 2°×1° square.
        val lon = (s[0] - 'A') * 20.0 - 180 + (s[2] - '0') * 2.0 + 1.0
        return Pair((s[1] - 'A') * 10.0 - 90 + (s[3] - '0') * 1.0 + 0.5, lon)
    }
    // Every string that fails the check ends up here, including the padded empty grid.
    return Pair(50.0, 15.0)
}

/** Great-circle line between two points (lat,lon), 33 pts. */
fun greatCircle(a: Pair<Double, Double>, b: Pair<Double, Double>): LineString {
    // Factor to turn degrees into radians; the lat and lon results are divided by it to turn back.
    val r = Math.PI / 180
    val la1 = a.first * r; val lo1 = a.second * r; val la2 = b.first * r; val lo2 = b.second * r
    // Haversine central angle d in radians between the two points.
    val d = 2 * Math.asin(Math.sqrt(
        Math.sin((la2 - la1) / 2).let { it * it } +
            Math.cos(la1) * Math.cos(la2) * Math.sin((lo2 - lo1) / 2).let { it * it }))
    val out = ArrayList<Point>()
    // When the points coincide, sin(d) is zero, so a two-point line is returned before the
    // division below.
    if (d < 1e-6) return LineString.fromLngLats(listOf(Point.fromLngLat(a.second, a.first), Point.fromLngLat(b.second, b.first)))
    // Steps i = 0..32 give 33 points, with f going from 0 to 1.
    for (i in 0..32) {
        val f = i / 32.0
        // Spherical interpolation weights: f = 0 gives A = 1 and B = 0, which is exactly the start
        // point, and f = 1 gives the end point.
        val A = Math.sin((1 - f) * d) / Math.sin(d)
        val B = Math.sin(f * d) / Math.sin(d)
        // The weighted sum of the two unit vectors gives a point on the great circle, which is
        // turned back into lat/lon below.
        val x = A * Math.cos(la1) * Math.cos(lo1) + B * Math.cos(la2) * Math.cos(lo2)
        val y = A * Math.cos(la1) * Math.sin(lo1) + B * Math.cos(la2) * Math.sin(lo2)
        val z = A * Math.sin(la1) + B * Math.sin(la2)
        val lat = Math.atan2(z, Math.sqrt(x * x + y * y)) / r
        var lon = Math.atan2(y, x) / r
        // Taken within 180° of the previous point, so a path over the 180° meridian stays one line.
        out.lastOrNull()?.let { lon += 360.0 * Math.round((it.longitude() - lon) / 360.0) }
        out.add(Point.fromLngLat(lon, lat))
    }
    return LineString.fromLngLats(out)
}

/**
 * Country centre (lat, lon) keyed by the atlas "iso" code: bounding-box centre of
 * the largest outer ring in the bundled geojson, loaded once. Null if iso is
 * empty or not in the atlas.
 */
private var centres: Map<String, Pair<Double, Double>>? = null
/**
 * An empty code returns null straight away, so an unknown entity never triggers loading the atlas.
 */
fun countryCentre(ctx: Context, iso: String): Pair<Double, Double>? {
    if (iso.isEmpty()) return null
    // The atlas is parsed on the first call only; if reading or parsing throws, the empty map is
    // cached, and every later lookup returns null without retrying.
    if (centres == null) {
        centres = runCatching {
            val root = JSONObject(
                ctx.assets.open("map/countries.geojson").bufferedReader().use { it.readText() }
            ).getJSONArray("features")
            val m = HashMap<String, Pair<Double, Double>>()
            for (i in 0 until root.length()) {
                val f = root.getJSONObject(i)
                // Keys are upper-cased here and the lookup upper-cases too, so matching ignores
                // case; features with no iso are skipped.
                val code = f.getJSONObject("properties").optString("iso", "").uppercase()
                if (code.isEmpty()) continue
                val g = f.getJSONObject("geometry")
                // Polygon rings + MultiPolygon rings, keep the largest ring's span + centre
                val rings = mutableListOf<JSONArray>()
                // Only ring 0 of each polygon, its outer ring, is kept; other geometry types give
                // no rings, so best stays null and the country is left out.
                when (g.getString("type")) {
                    "Polygon" -> rings.add(g.getJSONArray("coordinates").getJSONArray(0))
                    "MultiPolygon" -> { val m2 = g.getJSONArray("coordinates"); for (j in 0 until m2.length()) rings.add(m2.getJSONArray(j).getJSONArray(0)) }
                }
                // The slots hold minLon, maxLon, minLat, maxLat and the box area, in that order.
                var best: DoubleArray? = null // [minLon,maxLon,minLat,maxLat,area]
                for (ring in rings) {
                    var minLon = 1e9; var maxLon = -1e9; var minLat = 1e9; var maxLat = -1e9
                    for (k in 0 until ring.length()) {
                        val p = ring.getJSONArray(k)
                        val lon = p.getDouble(0); val lat = p.getDouble(1)
                        if (lon < minLon) minLon = lon; if (lon > maxLon) maxLon = lon
                        if (lat < minLat) minLat = lat; if (lat > maxLat) maxLat = lat
                    }
                    // The area is the bounding box in square degrees, so the ring with the widest
                    // box wins, such as a mainland over its islands.
                    val area = (maxLon - minLon) * (maxLat - minLat)
                    if (best == null || area > best[4]) best = doubleArrayOf(minLon, maxLon, minLat, maxLat, area)
                }
                // The result is (lat, lon), the reverse of GeoJSON's lon, lat order, to match
                // gridCenter.
                best?.let { m[code] = Pair((it[2] + it[3]) / 2, (it[0] + it[1]) / 2) }
            }
            m
        }.getOrDefault(emptyMap())
    }
    return centres?.get(iso.uppercase())
}
