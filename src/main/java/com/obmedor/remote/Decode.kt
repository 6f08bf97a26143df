package com.obmedor.remote

/** One decoded message. */
data class Decode(
    val utc: String,
    val call: String,   // decoded callsign
    val text: String,   // full decoded message text
    val snr: Int,
    val khz: Double,    // absolute frequency in kHz
    val entity: String, // entity resolved from the heard call
    val grid: String,   // grid found in the message (empty if unknown)
    val isCq: Boolean,
    val seq: Long,      // decode counter
    val hz: Double,     // audio-frequency offset
    val timeMs: Long,   // decode time
    val to: String,     // directed-to call — "" if none
    val report: String, // signal report
    val dt: Double,
    val toEntity: String = "",  // entity of `to` alone
    val seenMs: Long = System.currentTimeMillis(),  // when this client first saw it
)
