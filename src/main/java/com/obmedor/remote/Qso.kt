/*
 * Holds one contact's details as ten plain string fields.
 */
package com.obmedor.remote

data class Qso(
    val date: String, val time: String, val call: String, val band: String, val mode: String,
    val rstSent: String, val rstRcvd: String, val name: String, val country: String, val grid: String,
)
