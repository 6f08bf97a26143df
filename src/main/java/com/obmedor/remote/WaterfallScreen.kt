/*
 * Shows the receiver's tuned frequency, mode and running status, then a spectrum trace and a
 * scrolling waterfall, with edge and centre frequency labels under them. All data comes from
 * App.instance.remote: reading wfTick makes new waterfall rows trigger a redraw, and state
 * supplies the tuning. The shared wfRows and wfAvg are copied while holding the wfRows lock, and
 * both canvases draw from those copies. The two canvases use dialX to place the same amber tuning
 * line.
 */
package com.obmedor.remote

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WaterfallScreen() {
    val remote = App.instance.remote
    val tick by remote.wfTick.collectAsState()
    val rx by remote.state.collectAsState()
    val palette = remember { buildPalette() }
    // Screens shorter than 640 dp get a shorter spectrum strip (54 dp instead of 76 dp).
    val compact = LocalConfiguration.current.screenHeightDp < 640
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(fmtKhz(rx.freqKhz), color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
            Spacer(Modifier.padding(3.dp))
            Text("kHz · ${if (rx.ft8) "FT8" else modeName(rx.mode)}", color = dim, fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 3.dp))
            Spacer(Modifier.weight(1f))
            Text(stringResource(if (rx.running) R.string.status_receiving else R.string.status_idle),
                color = if (rx.running) green else faint, fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 3.dp))
        }
        tick // recompose on new rows
        // Copying under the same lock as the avg copy gives both canvases a snapshot, instead of
        // iterating the shared list while it is in use elsewhere.
        val rows = synchronized(remote.wfRows) { remote.wfRows.toList() }
        val avg = synchronized(remote.wfRows) { remote.wfAvg?.copyOf() }
        val floor = remote.wfFloor ?: -120f
        val latest = rows.lastOrNull()
        // With no rows, span is 0, which hides the frequency labels and puts the dial line at the
        // centre.
        val cf = latest?.cfKhz ?: rx.freqKhz
        val span = latest?.spanKhz ?: 0.0

        // spectrum
        Canvas(
            Modifier.fillMaxWidth().height(if (compact) 54.dp else 76.dp).padding(top = 6.dp)
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomEnd = 0.dp, bottomStart = 0.dp))
                .background(panel)
        ) {
            if (avg == null) return@Canvas
            val n = avg.size
            val pts = size.width.toInt().coerceAtLeast(2)
            val path = Path()
            for (px in 0 until pts) {
                // Maps each screen pixel to a bin index. For example, at width 1000 with 2048
                // bins, px 500 gives i 1024.
                val i = minOf(n - 1, ((px.toFloat() / pts) * n).toInt())
                // small smoothing (5-bin average)
                var s = 0f; var c = 0
                // Near the edges only the in-range neighbours are summed, and c counts them, so
                // the average is not pulled towards zero.
                for (k in -2..2) { val j = i + k; if (j in 0 until n) { s += avg[j]; c++ } }
                val v = s / c
                // Uses a 42-unit window from floor − 3 (bottom) to floor + 39 (top). With floor
                // −120, a value of −123 sits at the bottom, −81 at the top, and −102 at
                // mid-height.
                val y = size.height - (((v - floor + 3f) / 42f).coerceIn(0f, 1f)) * size.height
                if (px == 0) path.moveTo(0f, y) else path.lineTo(px.toFloat(), y)
            }
            drawPath(path, Color(0xFF8EC5FF), style = Stroke(width = 1.5f))
            val lx = dialX(latest, rx, size.width)
            drawLine(amber, Offset(lx, 0f), Offset(lx, size.height), 1.5f)
        }

        // waterfall
        Canvas(
            Modifier.weight(1f).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 10.dp, bottomStart = 10.dp))
                .background(panel)
        ) {
            if (rows.isEmpty()) return@Canvas
            val cell = 2.dp.toPx().coerceAtLeast(2f)
            val maxRows = (size.height / cell).toInt().coerceAtLeast(1)
            // Reversing the rows puts the newest row at the top of the bitmap, so older rows move
            // down.
            val newest = rows.takeLast(maxRows).asReversed() // newest first
            val nRows = newest.size
            // The bitmap is always 1024 columns wide. In rows with fewer bins, the unfilled
            // columns stay 0, which is transparent.
            val STEPS = 1024
            val pixels = IntArray(nRows * STEPS)
            for (r in newest.indices) {
                val row = newest[r]
                val src = row.colours ?: run {
                    val cols = IntArray(STEPS)
                    val bins = row.bins
                    val m = minOf(STEPS, bins.size)
                    for (i in 0 until m) {
                        // Each byte is read as unsigned and shifted down to −255..0. For example,
                        // a byte of 200 gives −55. With black −70, frac = (−55 + 70) / 36 ≈ 0.42,
                        // which gives palette index 106.
                        val global = (bins[i].toInt() and 0xFF) - 255f
                        val frac = ((global - row.black) / 36f).coerceIn(0f, 1f)
                        cols[i] = palette[(frac * 255).toInt()]
                    }
                    // The converted colours are stored on the row, so later redraws skip this
                    // conversion.
                    row.colours = cols
                    cols
                }
                System.arraycopy(src, 0, pixels, r * STEPS, STEPS)
            }
            // The bitmap has one pixel per row and is stretched to the canvas width and to cell
            // pixels per row.
            val bmp = Bitmap.createBitmap(pixels, STEPS, nRows, Bitmap.Config.ARGB_8888)
            drawIntoCanvas { canvas ->
                canvas.nativeCanvas.drawBitmap(bmp,
                    Rect(0, 0, STEPS, nRows),
                    RectF(0f, 0f, size.width, nRows * cell), null)
            }
            val lx = dialX(latest, rx, size.width)
            drawLine(amber, Offset(lx, 0f), Offset(lx, size.height), 1.5f)
        }

        if (span > 0) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                Text(fmtKhz(cf - span / 2), color = faint, fontSize = 10.sp, fontFamily = mono)
                Spacer(Modifier.weight(1f))
                Text(fmtKhz(cf), color = dim, fontSize = 10.sp, fontFamily = mono)
                Spacer(Modifier.weight(1f))
                Text(fmtKhz(cf + span / 2), color = faint, fontSize = 10.sp, fontFamily = mono)
            }
        } else Spacer(Modifier.height(8.dp))
    }
}

private fun dialX(w: WfRow?, rx: RxState, width: Float): Float {
    // Falls back to the centre when there is no row or no span.
    if (w == null || w.spanKhz <= 0) return width / 2
    // Gives the tuned frequency's position within the span, clamped to the edges. For example, cf
    // 7074, span 48 and frequency 7080 give (7080 − 7050) / 48 = 0.625 of the width.
    return ((rx.freqKhz - (w.cfKhz - w.spanKhz / 2)) / w.spanKhz)
        .coerceIn(0.0, 1.0).toFloat() * width
}

/**
 * Builds a 256-entry opaque ARGB lookup table by linear blending between five colour stops, from
 * dark blue through cyan and yellow to white.
 */
private fun buildPalette(): IntArray {
    val stops = arrayOf(
        intArrayOf(8, 12, 40), intArrayOf(20, 50, 160), intArrayOf(40, 170, 220),
        intArrayOf(240, 220, 60), intArrayOf(255, 255, 255))
    val lut = IntArray(256)
    for (i in 0..255) {
        val pos = i / 255.0 * (stops.size - 1)
        // Limiting idx to the last pair lets i = 255 (pos 4) use idx 3 with t = 1, giving pure
        // white. At i = 128, pos ≈ 2.01, which stays just past the cyan stop.
        val idx = minOf(stops.size - 2, pos.toInt()); val t = pos - idx
        val c0 = stops[idx]; val c1 = stops[idx + 1]
        val r = (c0[0] + (c1[0] - c0[0]) * t).toInt()
        val g = (c0[1] + (c1[1] - c0[1]) * t).toInt()
        val b = (c0[2] + (c1[2] - c0[2]) * t).toInt()
        lut[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }
    return lut
}
