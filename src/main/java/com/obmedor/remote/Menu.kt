/*
 * Shows a tappable labeled field with the current value and opens a dropdown of choices, reporting
 * the picked item through onPick. Tapping the field sets the local open flag, and dismissing or
 * picking clears it. The caller owns the selected value and must pass the new one back for the
 * display to change.
 */
package com.obmedor.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Menu(label: String, value: String, items: List<String>, modifier: Modifier = Modifier, compact: Boolean = false, onPick: (String) -> Unit) {
    // remember keeps the flag across recompositions, but it resets to closed when Menu leaves the
    // composition.
    var open by remember { mutableStateOf(false) }
    // Box anchors the DropdownMenu so its popup is positioned against this field.
    Box(modifier) {
        Column(
            Modifier
                .fillMaxWidth()
                .then(if (compact) Modifier.fillMaxHeight() else Modifier)
                .clip(RoundedCornerShape(10.dp))
                .background(panel)
                .clickable { open = true }
                .padding(horizontal = if (compact) 9.dp else 12.dp, vertical = if (compact) 6.dp else 7.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label.uppercase(), color = faint, fontSize = 9.sp, letterSpacing = 1.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(value, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
                // The weighted spacer takes the row's leftover width, pushing the arrow to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Text("▾", color = dim, fontSize = 12.sp)
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = elev) {
            // Items are matched to value by string equality, so every duplicate equal to value is
            // highlighted, and picking the current value still calls onPick.
            items.forEach { item ->
                DropdownMenuItem(text = { Text(item, fontFamily = mono, fontSize = 14.sp, color = if (item == value) amber else ink) }, onClick = { onPick(item); open = false })
            }
        }
    }
}
