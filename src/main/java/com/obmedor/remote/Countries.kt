/*
 * Maps a latitude/longitude to a country code from a bundled GeoJSON asset, parsed once into
 * shapes that each carry their exterior rings and a bounding box. Lookups scan the shapes in file
 * order, skip any whose box cannot contain the point, then ray-cast each ring, returning the first
 * matching code. Inner holes are ignored, so points inside an enclave resolve to the surrounding
 * country.
 */
package com.obmedor.remote

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Country → ISO from lat/lon, using the bundled assets/map/countries.geojson.
 * Lazy-loaded + cached.
 */
object Countries {
    private class Shape(
        val iso: String,
        val rings: List<DoubleArray>, // exterior ring, interleaved lon,lat
        val minX: Double, val maxX: Double, val minY: Double, val maxY: Double,
    )

    /**
     * Volatile so the unlocked fast-path read in load sees a list fully published by another
     * thread.
     */
    @Volatile private var shapes: List<Shape>? = null

    private fun load(ctx: Context): List<Shape> {
        shapes?.let { return it }
        synchronized(this) {
            shapes?.let { return it }
            // Any parse failure caches an empty list, so every later lookup returns "" and the
            // asset is never re-read.
            val parsed = runCatching {
                val text = ctx.assets.open("map/countries.geojson").bufferedReader().use { it.readText() }
                val features = JSONObject(text).getJSONArray("features")
                val out = ArrayList<Shape>()
                for (index in 0 until features.length()) {
                    val feature = features.getJSONObject(index)
                    val iso = feature.getJSONObject("properties").optString("iso", "").uppercase()
                    if (iso.isEmpty()) continue
                    val geometry = feature.getJSONObject("geometry")
                    val polygons = ArrayList<JSONArray>()
                    when (geometry.getString("type")) {
                        "Polygon" -> polygons += geometry.getJSONArray("coordinates")
                        "MultiPolygon" -> {
                            val multi = geometry.getJSONArray("coordinates")
                            for (polygonIndex in 0 until multi.length())
                                polygons += multi.getJSONArray(polygonIndex)
                        }
                    }
                    // Exterior ring only (coords[0]); interleave lon,lat; track the bbox fast-reject.
                    val rings = ArrayList<DoubleArray>()
                    // Sentinel extremes: a feature with no Polygon/MultiPolygon rings keeps minX
                    // greater than maxX, so iso always rejects it at the box check.
                    var minX = 1e9; var maxX = -1e9; var minY = 1e9; var maxY = -1e9
                    for (poly in polygons) {
                        // Index 0 of a GeoJSON polygon is its exterior ring; later rings are holes
                        // and are dropped.
                        val ring = poly.getJSONArray(0)
                        val point = DoubleArray(ring.length() * 2)
                        for (i in 0 until ring.length()) {
                            val coord = ring.getJSONArray(i)
                            val x = coord.getDouble(0); val y = coord.getDouble(1)
                            point[i * 2] = x; point[i * 2 + 1] = y
                            if (x < minX) minX = x
                            if (x > maxX) maxX = x
                            if (y < minY) minY = y
                            if (y > maxY) maxY = y
                        }
                        rings += point
                    }
                    out += Shape(iso, rings, minX, maxX, minY, maxY)
                }
                out
            }.getOrDefault(emptyList())
            shapes = parsed
            return parsed
        }
    }

    /** Ray-casting point-in-polygon (planar) on one exterior ring. */
    private fun inside(r: DoubleArray, x: Double, y: Double): Boolean {
        var c = false
        val n = r.size / 2
        var i = 0
        var j = n - 1
        while (i < n) {
            val xi = r[i * 2]; val yi = r[i * 2 + 1]; val xj = r[j * 2]; val yj = r[j * 2 + 1]
            // The two y-tests differ only when yi != yj, so the division is never by zero. For
            // ring (0,0),(2,0),(2,2),(0,2) and point (1,1), only edge x=2 lies right of x=1, so c
            // flips once to true.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) c = !c
            // Sets j to the previous vertex before advancing i, closing the ring with the
            // last-to-first edge.
            j = i++
        }
        return c
    }

    /** ISO of the country containing lat/lon ("" = ocean/no match). */
    fun iso(ctx: Context, lat: Double, lon: Double): String {
        for (shape in load(ctx)) {
            if (lon < shape.minX || lon > shape.maxX || lat < shape.minY || lat > shape.maxY) continue
            // x is longitude and y latitude, matching the lon,lat order stored in the rings.
            for (ring in shape.rings) if (inside(ring, lon, lat)) return shape.iso
        }
        return ""
    }
}
