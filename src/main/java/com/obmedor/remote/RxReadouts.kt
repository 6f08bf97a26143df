/*
 * Formats a radio receiver's readouts: an S-meter bar and label from a dB level, display names for
 * mode codes, kHz frequency strings, per-character place weights for a formatted frequency, and a
 * band name for a frequency. The functions share no state; digitWeights expects strings shaped
 * like fmtKhz3's output.
 */
package com.obmedor.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** S-meter bar: 14 segments spanning -127..-43 dB, S-units of 6 dB with S9 at -73 dB. */
@Composable
fun SMeter(db: Double) {
    // Maps -127 dB to 0 and -43 dB to 1, clamped; for example -85 dB gives 42/84 = 0.5, which
    // lights 7 of the 14 segments.
    val frac = ((127.0 + db) / 84.0).coerceIn(0.0, 1.0)
    // Below -73 dB the S-unit is the floor of (127+db)/6, so -100 dB gives 4.5 and shows "S4".
    // From -73 dB up, the excess is truncated to tens, so -58 dB gives "S9+10".
    val label = when { db <= -126.0 -> "S0"; db < -73.0 -> "S${((127.0 + db) / 6.0).toInt().coerceIn(0, 9)}"; else -> "S9+${((73.0 + db).toInt() / 10) * 10}" }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("S", Modifier.width(26.dp), color = faint, fontSize = 10.sp, fontFamily = mono)
        Row(Modifier.weight(1f).height(5.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // Lit segments with index under 10 use green and the rest use red; unlit segments use
            // the border color.
            repeat(14) { i -> val on = i < (frac * 14).toInt(); Box(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(if (!on) border else if (i < 10) green else red)) }
        }
        Spacer(Modifier.width(6.dp)); Text(label, Modifier.width(44.dp), color = dim, fontSize = 10.sp, fontFamily = mono)
    }
}

/**
 * Matching ignores case; unknown codes are uppercased and an empty code stays empty.
 */
fun modeName(m: String) = when (m.lowercase()) {
    "usb" -> "USB"; "lsb" -> "LSB"; "am" -> "AM"; "fm", "nbfm" -> "FM"; "cw", "cwr" -> "CW"; "" -> ""; else -> m.uppercase()
}

/** Full kHz readout as "14 097.000" — space-separated thousands, 3 decimals. */
fun fmtKhz3(k: Double): String =
    if (k <= 0) "—" else String.format(Locale.US, "%,.3f", k).replace(',', ' ')

/** Per-character place weights for a "14 097.000" style string (digits only get weights). */
fun digitWeights(s: String): DoubleArray {
    val w = DoubleArray(s.length)
    val dot = s.indexOf('.')
    // Without a decimal point, every weight stays zero.
    if (dot < 0) return w
    var p = 1.0
    // Walks left from the point and skips non-digits, so for "14 097.000" the digits 7, 9, 0, 4, 1
    // get weights 1, 10, 100, 1000, 10000.
    for (i in dot - 1 downTo 0) if (s[i].isDigit()) { w[i] = p; p *= 10.0 }
    p = 0.1
    // Fraction digits get 0.1, 0.01, 0.001 in turn.
    for (i in dot + 1 until s.length) if (s[i].isDigit()) { w[i] = p; p /= 10.0 }
    return w
}

/** kHz VFO readout — thin-space-separated thousands, trim trailing zeros of fractions: 7 125.5, 14 070. */
fun fmtKhz(k: Double): String =
    if (k <= 0) "—" else if (k == Math.floor(k)) String.format(Locale.US, "%,.0f", k).replace(',', '\u2009')
    else String.format(Locale.US, "%,.3f", k).replace(',', '\u2009').trimEnd('0').trimEnd('.')

/**
 * All ranges include both ends; any frequency outside them yields an empty string.
 */
fun bandOf(khz: Double): String = when (khz) {
    in 1800.0..2000.0 -> "160m"; in 3500.0..3800.0 -> "80m"; in 5250.0..5450.0 -> "60m"
    in 7000.0..7200.0 -> "40m"; in 10100.0..10150.0 -> "30m"; in 14000.0..14350.0 -> "20m"
    in 18068.0..18168.0 -> "17m"; in 21000.0..21450.0 -> "15m"; in 24890.0..24990.0 -> "12m"
    in 28000.0..29700.0 -> "10m"; in 50000.0..54000.0 -> "6m"; in 144000.0..146000.0 -> "2m"
    in 430000.0..440000.0 -> "70cm"; else -> ""
}
