package com.obmedor.remote

/** Receiver / decoder state. */
data class RxState(
    val running: Boolean = false,
    val source: String = "",
    val freqKhz: Double = 0.0,
    val mode: String = "",
    val smeterDb: Double = -127.0,
    val message: String = "",
    val ft8: Boolean = false,
    val decodesTotal: Int = 0,
    // Rig state
    val rigName: String = "",
    val rigConnected: Boolean = false,
    val rigReceiver: Boolean = false,
    val ptt: Boolean = false,
    val rigMode: String = "",
)
