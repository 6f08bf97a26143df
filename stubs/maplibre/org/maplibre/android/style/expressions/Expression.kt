// Stand-in for the MapLibre Android SDK (see org.maplibre.android.MapLibre).
package org.maplibre.android.style.expressions

/** A style expression kept as its JSON text, e.g. ["==", ["get", "iso"], "DE"]. */
class Expression private constructor(private val json: String) {
    override fun toString() = json

    companion object {
        @JvmStatic
        fun eq(left: Expression, right: Expression) = Expression("[\"==\", $left, $right]")
        @JvmStatic
        fun get(key: String) = Expression("[\"get\", ${literal(key)}]")
        @JvmStatic
        fun literal(value: String) = Expression(org.json.JSONObject.quote(value))
    }
}
