/*
 * Renders one row of a lazy receiver list, using the receiver at the given index in items. Tapping
 * the row passes that receiver's URL to onPick through PickReceiverAction. Colours show whether
 * the receiver matches current, whether it covers khz, and whether its user count has reached
 * usersMax.
 */
package com.obmedor.remote

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the receiver picker: flag, name, location and user count.
class ReceiverItemContent(
    private val items: List<Receiver>,
    private val current: String,
    private val khz: Double,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid position in items, or the lookup throws IndexOutOfBoundsException.
        val r = items[index]
        val active = r.url.replace(Regex("^https?://"), "")
            .trimEnd(*charArrayOf()).equals(current.replace(Regex("^https?://"), "").trimEnd(*charArrayOf()), ignoreCase = true)
        // A khz of zero or less means no frequency is set, so every receiver counts as covering
        // it; otherwise receiverHas decides.
        val here = khz <= 0 || receiverHas(r, khz)
        // The decoded flag is cached per country code.
        val flag: ImageBitmap? = remember(r.iso) { Flags.bitmap(App.instance, r.iso.lowercase()) }
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = PickReceiverAction(onPick, r))
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (flag != null) {
                Image(
                    bitmap = flag,
                    contentDescription = null,
                    modifier = Modifier.width(18.dp).height(13.dp)
                        .clip(RoundedCornerShape(2.dp)),
                )
            } else {
                // Without a flag for the country code, a spacer of the flag's 18dp width keeps
                // names aligned across rows.
                Spacer(Modifier.width(18.dp))
            }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    r.name,
                    color = when {
                        // Active is checked first, so the current receiver stays amber even when
                        // it lacks the frequency.
                        active -> amber
                        here -> ink
                        else -> faint
                    },
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When the receiver lacks the frequency, the src_no_freq text comes before the
                // location and the line turns red.
                Text(
                    (if (here) "" else "${stringResource(R.string.src_no_freq)}${
                        if (r.loc.isNotEmpty()) "" else ""
                    }") + r.loc,
                    color = if (here) faint else red,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                "${r.users}${r.usersMax}",
                color = when {
                    // The count turns red once users reach usersMax, for example 8 of 8; below
                    // that it stays dim.
                    r.users >= r.usersMax -> red
                    else -> dim
                },
                fontSize = 11.sp,
                fontFamily = mono,
            )
        }
    }
}
