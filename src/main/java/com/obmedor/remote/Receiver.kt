/*
 * One receiver's listing fields; lat and lon stay null without a known position.
 */
package com.obmedor.remote

data class Receiver(
    val url: String, val name: String, val loc: String, val iso: String,
    val users: Int, val usersMax: Int, val bands: String,
    val lat: Double? = null, val lon: Double? = null
)
