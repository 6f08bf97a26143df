// Stand-in for the MapLibre Android SDK (see org.maplibre.android.MapLibre).
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

open class Layer(val id: String, val sourceId: String) {
    var filter: Expression? = null
        private set

    /**
     * Only stores the filter; MapLibre also applies it when drawing.
     */
    fun setFilter(filter: Expression) {
        this.filter = filter
    }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
