/*
 * Renders the remote's log flow as a table. The typed text filters the entries, the rest are
 * sorted newest first, and tapping a row with a grid writes a Focus into the shared remote.focus
 * flow, which MainTabs watches to switch to the Map. In standalone mode only a notice is composed.
 */
package com.obmedor.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The host's QSO log, newest first, with a search; a row with a grid is shown on the map. */
@Composable
fun LogScreen() {
    val remote = App.instance.remote
    val log by remote.log.collectAsState()
    // Plain remember, so the search text is lost when the activity is recreated.
    var q by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        if (remote.standalone) {
            Text(stringResource(R.string.log_needs_program), color = dim, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
            // Leaves the Column's content early, so the search field, header and list are not
            // composed.
            return@Column
        }
        OutlinedTextField(q, { q = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.log_search), color = faint, fontSize = 13.sp) })
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
            // A width of 0 marks the call column, which takes the leftover weight. The fixed 104
            // and 44 dp widths match the cells below, so the headers line up with them.
            for ((res, w) in listOf(R.string.col_when to 104, R.string.col_call to 0, R.string.col_band to 44, R.string.col_mode to 44)) {
                Text(stringResource(res).uppercase(), color = faint, fontSize = 10.sp, letterSpacing = 1.sp,
                    modifier = if (w == 0) Modifier.weight(1f) else Modifier.width(w.dp))
            }
        }
        val s = q.trim().lowercase()
        // The query is trimmed and lowercased once. An empty query keeps every entry; otherwise an
        // entry stays when any of call, band, mode or country contains it, so "20" keeps a band
        // "20m" and also a call with 20 in it.
        val rows = log.filter { s.isEmpty() || listOf(it.call, it.band, it.mode, it.country).any { f -> f.lowercase().contains(s) } }
            .sortedByDescending { it.date + it.time }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(panel)) {
            // Shown whenever the filter leaves nothing, which includes an empty log.
            if (rows.isEmpty()) item {
                Text(stringResource(R.string.log_none), color = dim, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
            }
            // Rows without a grid are not clickable, so only rows that can be placed on the map
            // change the focus.
            items(rows) { e ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(enabled = e.grid.isNotEmpty()) { remote.focus.value = Focus(e.grid, e.call, e.country) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the first four characters of the time are shown, so "123045" reads as
                    // "1230".
                    Text("${e.date} ${e.time.take(4)}", color = faint, fontSize = 11.sp, fontFamily = mono, modifier = Modifier.width(104.dp))
                    Flag(e.country, 16.dp)
                    Spacer(Modifier.width(4.dp))
                    // The weighted call cell ellipsizes long calls instead of pushing band and
                    // mode out of their columns.
                    Text(e.call, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = mono,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(e.band, color = dim, fontSize = 12.sp, fontFamily = mono, modifier = Modifier.width(44.dp))
                    Text(e.mode, color = dim, fontSize = 12.sp, fontFamily = mono, modifier = Modifier.width(44.dp))
                }
            }
        }
    }
}
