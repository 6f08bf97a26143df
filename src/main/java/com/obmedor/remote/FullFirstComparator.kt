package com.obmedor.remote

/** Sort order for candidates: full receivers after open ones. */
internal class FullFirstComparator : Comparator<Receiver> {
    /**
     * Boolean order puts false first, so receivers with users below usersMax sort before full
     * ones; usersMax of zero counts as full.
     */
    override fun compare(left: Receiver, right: Receiver): Int =
        compareValues(left.users >= left.usersMax, right.users >= right.usersMax)
}
