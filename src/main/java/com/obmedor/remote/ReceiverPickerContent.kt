/*
 * Renders the receiver picker and supplies a band check plus thin accessors for Compose state. The
 * picker only displays the list it is given: the search field writes query, the header toggle
 * flips showAll, and a loading line appears while allReceivers is null, but none of these filter
 * the list here, so the caller must rebuild receivers from that state. ReceiverItemContent draws
 * each row. receiverHas tests a frequency in kHz against a receiver's comma-separated Hz ranges,
 * and the remaining functions only read or write a state's value.
 */
package com.obmedor.remote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Receiver picker content, the receiver band check and the small state readers
// and writers used by the screen.
@Composable
internal fun ReceiverPickerContent(
    receivers: List<Receiver>,
    currentId: String?,
    khz: Double,
    onPick: (String) -> Unit,
    query: androidx.compose.runtime.MutableState<String>,
    showAll: androidx.compose.runtime.MutableState<Boolean>,
    allReceivers: androidx.compose.runtime.State<List<Receiver>?>,
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        // Fixed height so the LazyColumn below is bounded.
        .height(420.dp)
        ) {
        // Inline search box.
        OutlinedTextField(value = query.value, onValueChange = { query.value = it },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(
                "Filter (e.g. N0CALL or 10km)", color = Color(0xFF555566), fontSize = 12.sp) })
        // Header above the scrolling list: the receiver count and the
        // show-all / only-this-frequency toggle.
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Both variants report receivers.size as passed in; only the frequency variant also
            // formats khz through fmtKhz.
            Text(
                if (showAll.value) stringResource(R.string.src_all_rx, receivers.size)
                else stringResource(R.string.src_with_freq, fmtKhz(khz), receivers.size),
                color = faint, fontSize = 11.sp, modifier = Modifier.weight(1f),
            )
            // The label names the mode a click switches to, and the click just negates showAll.
            Text(
                stringResource(if (showAll.value) R.string.src_only_freq else R.string.src_show_all),
                color = amber, fontSize = 11.sp,
                modifier = Modifier
                    .clickable { showAll.value = !showAll.value }
                    .padding(4.dp),
            )
        }
        // Shown until the full receiver table has loaded.
        if (allReceivers.value == null) {
            // The list below still renders whatever receivers holds while this line shows.
            Text(stringResource(R.string.src_loading), color = dim, fontSize = 12.sp,
                modifier = Modifier.padding(8.dp))
        }
        // Takes the remaining height and scrolls the list.
        LazyColumn(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()) {
            // Rows are addressed by index, and ReceiverItemContent returns a function that is
            // applied to this item scope and the index; a null currentId is passed on as an empty
            // string.
            items(receivers.size) { i ->
                ReceiverItemContent(receivers, currentId ?: "", khz, onPick)(this, i)
            }
        }
    }
}
/** True when the frequency sits inside the receiver's advertised band list.
 *  An empty `bands` string counts as in-band. */
fun receiverHas(r: Receiver, khz: Double): Boolean {
    // isBlank also treats a whitespace-only string as in-band.
    if (r.bands.isBlank()) return true
    // Band bounds are compared in Hz, so 7074.0 kHz becomes 7074000.0 and matches an entry such as
    // 7000000-7300000.
    val hz = khz * 1000.0
    for (raw in r.bands.split(',')) {
        val parts = raw.trim().split('-')
        // Entries without exactly one dash, or whose bounds fail to parse, are skipped rather than
        // failing the whole check.
        if (parts.size != 2) continue
        val lo = parts[0].trim().toDoubleOrNull() ?: continue
        val hi = parts[1].trim().toDoubleOrNull() ?: continue
        // Both bounds are inclusive; an entry with lo above hi matches nothing.
        if (hz in lo..hi) return true
    }
    // Reached when the list is non-blank but no entry contains the frequency, including when every
    // entry was skipped.
    return false
}
/**
 * These helpers only read or write state.value; a read made during composition subscribes the
 * caller to later changes.
 */
private fun readSource(state: androidx.compose.runtime.State<Source>): Source {
    return state.value
}
/**
 * Assigning a new value invalidates any composition that read this state.
 */
fun setKhzState(state: androidx.compose.runtime.MutableState<Double>, khz: Double) {
    state.value = khz
}
fun readScreenRxState(state: androidx.compose.runtime.State<RxState>): RxState {
    return state.value
}
private fun readLink(state: androidx.compose.runtime.State<Link>): Link {
    return state.value
}
private fun readRxState(state: androidx.compose.runtime.State<RxState>): RxState {
    return state.value
}
private fun readDecodes(state: androidx.compose.runtime.State<List<Decode>>): List<Decode> {
    return state.value
}
private fun readRxText(state: androidx.compose.runtime.State<String>): String {
    return state.value
}
fun readRxString(state: androidx.compose.runtime.State<String>): String {
    return state.value
}
private fun readQsoState(state: androidx.compose.runtime.State<QsoState>): QsoState {
    return state.value
}
/**
 * Passing null clears the stored decode.
 */
fun writeDecode(state: androidx.compose.runtime.MutableState<Decode?>, value: Decode?) {
    state.value = value
}
fun readRxFlag(state: androidx.compose.runtime.State<Boolean>): Boolean {
    return state.value
}
private fun setRxTextValue(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}
private fun setRxSearchValue(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}
