/*
 * Declares Tab, a closed set of five constants.
 */
package com.obmedor.remote

/**
 * Ordinals follow declaration order, from LOG at 0 to SETTINGS at 4.
 */
enum class Tab { LOG, MAP, RX, WF, SETTINGS }
