package com.obmedor.remote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ===== Searchable receiver picker =====
@Composable
fun ReceiverPicker(current: String, khz: Double, onPick: (String) -> Unit, onClose: () -> Unit) {
    // A null receiver list is treated as empty below, so the dialog shows the "No remote receiver"
    // text rather than failing.
    val receivers by App.instance.remote.receivers.collectAsState()
    var q by remember { mutableStateOf("") }
    var any by remember { mutableStateOf(false) }
    // Filter by search text, then (unless "any" is checked or no frequency is set) by frequency coverage
    val matches = remember(receivers, q, any) {
        // The query is trimmed and lowercased once, so matching ignores case and edge spaces.
        // Country codes must match whole, so "de" finds ISO "DE" but "d" does not. Name, location
        // and URL match on any substring, and an empty query matches every receiver.
        val s = q.trim().lowercase()
        (receivers ?: emptyList()).filter { r -> s.isEmpty() || r.name.lowercase().contains(s) || r.loc.lowercase().contains(s) || r.iso.lowercase() == s || r.url.lowercase().contains(s) }
            .filter { r -> any || khz <= 0.0 || receiverHas(r, khz) }
    }
    // Dismissing or confirming only calls onClose. Picking a row calls onPick and leaves closing
    // to the caller.
    AlertDialog(
        containerColor = elev,
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("", style = MaterialTheme.typography.titleLarge) } },
        title = {
            Column(Modifier.padding(horizontal = 18.dp)) {
                Text("Select remote receiver", style = MaterialTheme.typography.titleLarge, maxLines = 1)
            }
        },
        text = {
            val frameHz = fmtKhz(khz)
            Column(Modifier.fillMaxWidth()) {
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(q, { q = it }, singleLine = true, label = { Text("Search name / location / country") }, modifier = Modifier.fillMaxWidth())
                Row(Modifier.padding(0.dp, 8.dp, 0.dp, 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Changing this box is a key of the remembered match list, so the list is
                    // filtered again at once.
                    Checkbox(any, { any = it })
                    Column(Modifier.padding(start = 2.dp)) {
                        Text("All the receivers founded", style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                        Text("otherwise last $frameHz is covered only", style = MaterialTheme.typography.labelMedium.copy(color = MaterialTheme.colorScheme.secondary), maxLines = 1)
                    }
                }
                // The height cap keeps a long receiver list inside the dialog and scrolls it
                // instead of pushing the search field off screen.
                Column(Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // The empty message names the frequency only when coverage filtering is on.
                    if (matches.isEmpty()) Text(if (any) "No remote receiver" else "No remote receiver on $frameHz", style = MaterialTheme.typography.bodyMedium)
                    else matches.forEach { r ->
                        Row(Modifier.fillMaxWidth().clickable { onPick(r.url) }.padding(vertical = 4.dp, horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The 48 dp spacer takes the place of the checkbox on rows that are
                            // not the current receiver, so every name starts at the same column.
                            if (r.url == current) Checkbox(true, {}, colors = CheckboxDefaults.colors(MaterialTheme.colorScheme.tertiary)) else Spacer(Modifier.width(48.dp))
                            Column(Modifier.weight(1f).padding(start = 2.dp)) {
                                Text(r.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                                // Country codes are compared in lowercase but shown in uppercase.
                                Text("${r.loc} (${r.iso.uppercase()})", style = MaterialTheme.typography.labelMedium, maxLines = 1, color = faint)
                            }
                        }
                    }
                }
            }
        })
}
