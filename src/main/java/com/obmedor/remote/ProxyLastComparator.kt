package com.obmedor.remote

/**
 * Tie-breaker after [first]: direct receivers before the ones reached
 * through proxy.kiwisdr.com.
 */
internal class ProxyLastComparator(private val first: Comparator<Receiver>) : Comparator<Receiver> {
    /**
     * Only when first calls two receivers equal does the proxy host decide; otherwise first's
     * order stands unchanged.
     */
    override fun compare(left: Receiver, right: Receiver): Int {
        val c = first.compare(left, right)
        if (c != 0) return c
        val p1 = left.url.contains("proxy.kiwisdr.com")
        val p2 = right.url.contains("proxy.kiwisdr.com")
        // false sorts before true, so URLs without the proxy host come first; two proxied or two
        // direct receivers stay tied.
        return compareValues(p1, p2)
    }
}
