/*
 * Draws one row of a lazy decode list from the decode at the given index, reading the shared host
 * state and handing the three mutable states to the row's click action. Each row shows an HH:MM
 * time, a signed SNR, and either the raw message text or the sender's flag and callsign, an
 * optional arrow to the addressee, and the words left over. Rows whose text contains the host
 * string get a dim amber background.
 */
package com.obmedor.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the decode list: time, SNR, callsigns with flags and the rest of the message.
internal class RxItemContent(
    private val items: List<Decode>,
    private val canWork: Boolean,
    private val plus: State<Boolean>,
    private val remote: Remote,
    private val compact: Boolean,
    private val host: State<String>,
    private val askPlus: MutableState<Boolean>,
    private val confirmed: MutableState<Boolean>,
    private val askCall: MutableState<Decode?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val d = items[index]
    // This is a plain substring test and an empty host never highlights, e.g. host K1ABC matches
    // the text "CQ K1ABC FN42".
    val isHost = host.value.isNotEmpty() && d.text.contains(host.value)
    // The click handler is rebuilt only when canWork, the decode, plus or remote changes.
    val onClick = remember(canWork, d, plus, remote) {
      CallAction(canWork, d, remote, plus, askPlus, confirmed, askCall)
    }
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .background(color = if (isHost) amberDim else Color.Transparent)
        .clickable(onClick = onClick)
        .padding(horizontal = 8.dp, vertical = if (compact) 3.dp else 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The first four characters of the UTC stamp are shown as HH:MM.
      var hhmm = d.utc.take(n = 4)
      // A stamp shorter than four characters is shown as is; "123045" becomes "1230" and then
      // "12:30".
      if (hhmm.length == 4) {
        hhmm = "${hhmm.substring(startIndex = 0, endIndex = 2)}:${hhmm.substring(startIndex = 2)}"
      }
      Text(text = hhmm, modifier = Modifier.width(40.dp), color = faint, fontFamily = mono, fontSize = 11.sp)
      // The format always prints a sign, so 5 shows as "+5" and 0 as "+0", which is drawn green
      // like any non-negative SNR.
      Text(text = String.format("%+d", d.snr), modifier = Modifier.width(30.dp), color = if (d.snr >= 0) green else dim, fontFamily = mono, fontSize = 11.sp)
      Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
        // Without a callsign the whole message is shown on one ellipsized line.
        if (d.call.isEmpty()) {
          Text(text = d.text, color = ink, fontFamily = mono, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        } else {
          // Angle brackets are stripped so a bracketed token such as <K1ABC> compares equal to the
          // callsign.
          val wordList = d.text.split(' ').map { w ->
            w.replace("<", "").replace(">", "")
          }
          // For "CQ K1ABC FN42" with call K1ABC, only "FN42" is left here.
          val words = wordList.filter { w ->
            w != d.call && w != d.to && w != "CQ" && w != "QRZ" && w != "DE"
          }
          val padded = words.joinToString(separator = " ")
          if (d.isCq) {
            Text(text = "CQ ", color = amber, fontFamily = mono, fontSize = 12.sp, fontWeight = FontWeight.Bold)
          }
          Flag(d.entity, 16.dp)
          Spacer(modifier = Modifier.width(4.dp))
          val hot = d.isCq
          Text(text = d.call, color = if (hot) amber else ink, fontFamily = mono, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
          // The arrow and addressee appear only on non-CQ decodes that name a target.
          if (!hot && d.to.isNotEmpty()) {
            Text(text = " \u2192 ", color = faint, fontFamily = mono, fontSize = 12.sp)
            Flag(d.toEntity, 16.dp)
            Spacer(modifier = Modifier.width(4.dp))
            Text(text = d.to, color = ink, fontFamily = mono, fontSize = 12.sp, maxLines = 1)
          }
          // The remainder gets a leading space and is cut with an ellipsis when the row is too
          // narrow.
          if (padded.isNotEmpty()) {
            Text(text = " $padded", color = dim, fontFamily = mono, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
          }
        }
      }
    }
  }
}
