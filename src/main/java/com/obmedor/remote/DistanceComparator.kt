package com.obmedor.remote

import kotlin.comparisons.compareValues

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
