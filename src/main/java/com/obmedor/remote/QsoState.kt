package com.obmedor.remote

/**
 * Snapshot of the current QSO's state.
 */
data class QsoState(
    val dx: String = "",
    val dxGrid: String = "",
    val tx: Int = 6,
    val enabled: Boolean = false,
    val stage: String = "idle",
    val report: String = "",      // sent report
    val rptRcvd: String = "",     // received report
    val logged: Boolean = false,
    val canTx: Boolean = false,
    val msgs: List<String> = emptyList(),
    val log: List<String> = emptyList(),
    val even: Boolean = true,     // TX on even slots
    val period: Double = 15.0,
)
