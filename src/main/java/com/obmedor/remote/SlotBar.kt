/*
 * Draws a live progress bar showing how far the current RX/TX slot has run, plus a helper for
 * building dropdown menu entries. A clock state, refreshed by a coroutine every 100 ms, forces
 * recomposition. Each pass recomputes the slot index, the position within the slot and the seconds
 * left from epoch time. The parity of the slot index, together with q.even and q.enabled, picks
 * the label and the colour.
 */
package com.obmedor.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.math.floor

// Dropdown entries; the current choice is drawn in amber, picking one closes the menu first.
@Composable private fun ColumnScope.menuItems(items: List<String>, onPick: (String) -> Unit, current: String, expanded: MutableState<Boolean>) =
    items.forEach { m -> DropdownMenuItem(text = { Text(m, color = if (m == current) amber else ink, fontFamily = mono) },
        onClick = { expanded.value = false; onPick(m) }) }

/** RX/TX slot progress bar. Slots are q.period seconds long (15 when unset); q.even marks our slot.
 *  Counts in phone wall time. Reads green while listening, amber in our transmit slot
 *  (only if TX is enabled for the QSO). */
@Composable
fun SlotBar(q: QsoState) {
    // remember keeps this clock state across recompositions, and every write to it triggers a
    // redraw.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // The effect starts once, when SlotBar enters composition, and is cancelled when it leaves.
    LaunchedEffect(Unit) { while (true) { nowMs.value = System.currentTimeMillis(); delay(100) } }
    // A zero or negative period falls back to 15 s, so the modulo and division below never divide
    // by zero.
    val period = if (q.period > 0) q.period else 15.0
    // Example: nowMs 37_500 with a 15 s period gives 37.5 % 15 = 7.5 s into the slot.
    val inSlotSec = (nowMs.value / 1000.0) % period
    // Same example: floor(37.5 / 15) = 2, an even slot.
    val slotIdx = floor((nowMs.value / 1000.0) / period).toLong()
    // Slot 2 with q.even true and TX enabled gives TX; with enabled false the bar always reads RX.
    val txSlot = (slotIdx % 2 == 0L) == q.even && q.enabled
    // 7.5 / 15 = 0.5 fills half the track; the coerce keeps floating-point rounding inside 0 to 1.
    val frac = (inSlotSec / period).toFloat().coerceIn(0f, 1f)
    val remaining = period - inSlotSec
    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(if (txSlot) "TX" else "RX", color = if (txSlot) amber else green, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, fontFamily = mono, modifier = Modifier.width(26.dp))
        Box(Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(border)) {
            Box(Modifier.fillMaxWidth(frac).fillMaxHeight().background(if (txSlot) amber else green))
        }
        Spacer(Modifier.width(6.dp))
        // "%2.0f" rounds to whole seconds padded to two characters, so 7.5 s left shows as " 8".
        Text(String.format(Locale.US, "%2.0f", remaining), color = faint, fontSize = 11.sp,
            fontFamily = mono, modifier = Modifier.width(22.dp))
    }
}
