package com.obmedor.remote

/** The station currently in focus: its grid, callsign and DXCC entity. */
data class Focus(val grid: String, val call: String, val entity: String = "")
