package com.obmedor.remote

/** Sort order for candidates: [first] decides, then nearest to [home]. */
internal class DistanceComparator(
    private val first: Comparator<Receiver>,
    private val home: Pair<Double, Double>
) : Comparator<Receiver> {
    /**
     * first keeps priority, and distance from home only orders receivers that first rates as
     * equal.
     */
    override fun compare(left: Receiver, right: Receiver): Int {
        val c = first.compare(left, right)
        if (c != 0) return c
        // Equal distances return zero, so a stable sort keeps the input order for those receivers.
        return compareValues(
            candidatesDist(home, left),
            candidatesDist(home, right)
        )
    }
}

/** Great-circle distance in km from home (lat, lon) to a receiver; one without a position is
 *  farthest. */
internal fun candidatesDist(home: Pair<Double, Double>, r: Receiver): Double {
    val lat = r.lat ?: return Double.MAX_VALUE
    val lon = r.lon ?: return Double.MAX_VALUE
    val k = Math.PI / 180
    val a = Math.sin((lat - home.first) * k / 2).let { it * it } +
        Math.cos(home.first * k) * Math.cos(lat * k) * Math.sin((lon - home.second) * k / 2).let { it * it }
    return 2 * 6371.0 * Math.asin(Math.sqrt(a.coerceIn(0.0, 1.0)))
}
