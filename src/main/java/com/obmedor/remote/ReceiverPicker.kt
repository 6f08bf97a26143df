package com.obmedor.remote

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ===== Searchable receiver picker =====
@Composable
fun ReceiverPicker(current: String, khz: Double, onPick: (String) -> Unit, onClose: () -> Unit) {
    // A null receiver list is treated as empty below; the content shows its loading line until the
    // list arrives.
    val receivers = App.instance.remote.receivers.collectAsState()
    val q = remember { mutableStateOf("") }
    val any = remember { mutableStateOf(false) }
    // Filter by search text, then (unless "any" is checked or no frequency is set) by frequency coverage
    val matches = remember(receivers.value, q.value, any.value, khz) {
        // The query is trimmed and lowercased once, so matching ignores case and edge spaces.
        // Country codes must match whole, so "de" finds ISO "DE" but "d" does not. Name, location
        // and URL match on any substring, and an empty query matches every receiver.
        val s = q.value.trim().lowercase()
        (receivers.value ?: emptyList()).filter { r -> s.isEmpty() || r.name.lowercase().contains(s) || r.loc.lowercase().contains(s) || r.iso.lowercase() == s || r.url.lowercase().contains(s) }
            .filter { r -> any.value || khz <= 0.0 || receiverHas(r, khz) }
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
        text = { ReceiverPickerContent(matches, current, khz, onPick, q, any, receivers) })
}
