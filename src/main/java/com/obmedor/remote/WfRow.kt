package com.obmedor.remote

/** One waterfall row: the bins plus the stream geometry it was captured with. */
class WfRow(val bins: ByteArray, val cfKhz: Double, val spanKhz: Double, val black: Float) {
    /**
     * Starts null and is filled later, so readers must handle a row whose colours are not yet
     * computed.
     */
    var colours: IntArray? = null
}
