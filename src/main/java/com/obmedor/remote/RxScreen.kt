/*
 * Builds the receive screen of the remote radio, reading every value from the state flows of
 * App.instance.remote and sending user actions back through its methods (tune, start, stop, audio,
 * cq, call, halt, useSource, useOnline, setFt8). A pill chooses the signal source, a large
 * draggable frequency readout tunes, mode and band menus retune, and a QSO panel and decode list
 * handle FT8 work. Drag tuning is a three-part loop: the digit handler sets a local override, a
 * throttled effect sends it, and two effects drop it again. Dialogs for frequency entry, calling,
 * the upgrade hint and transmit consent sit after the main Column so they overlay it.
 */
package com.obmedor.remote

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Ordered band labels with the frequency in kHz that onBand passes to remote.tune; the list order
 * is also the order of the band menu, built with BANDS.map { it.first }.
 */
val BANDS: List<Pair<String, Double>> = listOf(
    "160m" to 1840.0, "80m" to 3573.0, "60m" to 5357.0, "40m" to 7074.0,
    "30m" to 10136.0, "20m" to 14074.0, "17m" to 18100.0, "15m" to 21074.0,
    "12m" to 24915.0, "10m" to 28074.0, "6m" to 50313.0, "2m" to 144174.0,
    "70cm" to 432174.0,
)

/**
 * Mode menu entries; onMode treats "FT8" apart, switching the FT8 flag instead of retuning with a
 * mode name.
 */
val MODES: List<String> = listOf("USB", "LSB", "CW", "AM", "FM", "FT8")

/**
 * Several dialog flags are kept both as State objects and as delegated vars, because the State
 * objects are passed to RxItemContent, DragKhzHandler and PttHandler, which get the holders rather
 * than the values.
 */
@Composable
fun RxScreen() {
    val remote = App.instance.remote
    val link by remote.link.collectAsState()
    val state by remote.state.collectAsState()
    val decodes by remote.decodes.collectAsState()
    val notice by remote.notice.collectAsState()
    val host = remote.host.collectAsState()
    val qso by remote.qso.collectAsState()
    // Decode waiting for confirmation in the call dialog; null means no dialog.
    val dialogDecodeState = remember { mutableStateOf<Decode?>(null) }
    var dialogDecode by dialogDecodeState
    val plusState = remote.plus.collectAsState()
    val plus by plusState
    val helpOpenState = remember { mutableStateOf(false) }
    var helpOpen by helpOpenState
    // Becomes true after the user has confirmed one call or CQ in the dialog; from then on the CQ
    // button calls remote.cq() without asking again.
    val confirmedState = remember { mutableStateOf(false) }
    var confirmed by confirmedState
    var lastBand by remember { mutableStateOf("") }
    // Starts from the saved preference; toggleSound writes each change back to prefs.
    var sound by remember { mutableStateOf(App.instance.prefs.sound) }
    // Frequency entry dialog.
    var freqOpen by remember { mutableStateOf(false) }
    // Asks before the first transmit; txArmed is set once the user agreed.
    val txAskState = remember { mutableStateOf(false) }
    var txAsk by txAskState
    val txArmedState = remember { mutableStateOf(false) }
    var txArmed by txArmedState

    // Screens under 640 dp high get the compact layout; for example 600 dp gives narrow, 640 dp
    // does not.
    val narrow = LocalConfiguration.current.screenHeightDp < 640
    // Re-runs whenever the link, the sound switch or the running flag changes, so audio is
    // requested again after a reconnect; audio is on only when sound is enabled and the receiver
    // is running.
    LaunchedEffect(link, sound, state.running) { remote.audio(sound && state.running) }

    // A jump of more than 3 kHz makes the decodes on screen stale.
    var lastKhz by remember { mutableStateOf(0.0) }
    // lastKhz starts at 0, so the first reported frequency never clears anything. Example: 14074
    // to 14076.5 differs by 2.5 kHz and keeps the decodes; 14074 to 7074 clears them.
    LaunchedEffect(state.freqKhz) {
        if (lastKhz > 0 && kotlin.math.abs(state.freqKhz - lastKhz) > 3.0) remote.clearDecodes()
        lastKhz = state.freqKhz
        lastBand = bandOf(state.freqKhz)
    }

    // Fills the screen; the decode LazyColumn below takes weight(1f), so it gets whatever height
    // the other rows leave.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        val source by remote.source.collectAsState()
        var menuOpen by remember { mutableStateOf(false) }
        var pickerOpen by remember { mutableStateOf(false) }

        // Source pill
        val label = when {
            source.kind == "air" -> stringResource(R.string.src_air)
            source.kind == "mine" -> source.name.ifEmpty {
                if (state.rigName.isNotEmpty()) state.rigName else stringResource(R.string.src_mine)
            } + (if (state.rigReceiver) " \u00b7 " + stringResource(R.string.rig_receiver) else "")
            source.kind == "online" -> source.name.ifEmpty { stringResource(R.string.src_online) }
            state.rigName.isNotEmpty() && (state.source == "rig" || state.rigConnected) ->
                state.rigName + (if (state.rigReceiver) " \u00b7 " + stringResource(R.string.rig_receiver) else "")
            state.source.isNotEmpty() && state.source != "rig" -> state.source
            else -> ""
        }
        // The Box wraps both the pill and its DropdownMenu so the menu is anchored under the pill.
        Box(Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(panel)
                    .clickable { menuOpen = true }
                    .padding(horizontal = if (narrow) 9.dp else 12.dp, vertical = if (narrow) 5.dp else 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Status dot, green while the receiver runs and faint otherwise.
                Box(Modifier.width(9.dp).height(9.dp).clip(RoundedCornerShape(5.dp)).background(if (state.running) green else faint))
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.src_label).uppercase(Locale.ROOT), color = faint, fontSize = 9.sp, letterSpacing = 1.sp)
                    Text(
                        if (label.isNotEmpty()) label else stringResource(R.string.src_none),
                        color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                if (state.ptt) Text(stringResource(R.string.on_air) + "  ", color = red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("\u25be", color = dim, fontSize = 14.sp)
            }
            // Air and mine switch at once through useSource; online only opens the picker, and
            // remote.useOnline runs when a receiver is picked there.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, containerColor = elev) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.src_air), color = if (source.kind == "air") amber else ink) },
                    onClick = { menuOpen = false; remote.useSource("air") },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.src_mine), color = if (source.kind == "mine") amber else ink) },
                    onClick = { menuOpen = false; remote.useSource("mine") },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.src_online), color = if (source.kind == "online") amber else ink) },
                    onClick = { menuOpen = false; pickerOpen = true },
                )
            }
        }

        // Maps the raw status message to a line under the pill: nothing when stopped, "connecting"
        // and any message starting with "connected" become localized texts, "receiving" and empty
        // show nothing, anything else is shown as it is.
        val stateLine = when {
            !state.running -> ""
            state.message == "connecting" -> stringResource(R.string.status_connecting)
            state.message.startsWith("connected") -> stringResource(R.string.status_waiting)
            state.message == "receiving" || state.message.isEmpty() -> ""
            else -> state.message
        }
        if (stateLine.isNotEmpty()) Text(
            stateLine, color = dim, fontSize = 11.sp,
            modifier = Modifier.padding(top = 3.dp),
        )

        // The picker gets the current online host and frequency, and closes itself both after a
        // pick and on dismiss.
        if (pickerOpen) {
            ReceiverPicker(current = source.host, khz = state.freqKhz,
                onPick = { v -> remote.useOnline(v); pickerOpen = false }, onClose = { pickerOpen = false })
        }

        // While a digit is dragged the display follows dragKhz; it falls back
        // to the radio's frequency once the radio caught up or the drag is idle.
        val dragKhzState = remember { mutableStateOf<Double?>(null) }
        // Frequency in kHz being dragged; null means the readout shows the radio's frequency.
        var dragKhz by dragKhzState
        // Time of the last drag update, passed to DragKhzHandler with dragKhzState; each change
        // restarts the idle timer below.
        val dragAtState = remember { mutableStateOf(0L) }
        var dragAt by dragAtState
        // Time of the last tune sent during a drag, used by the 150 ms throttle.
        var lastSent by remember { mutableStateOf(0L) }
        // pointerInput below is keyed only on the digit weight, so its handler is not rebuilt when
        // state changes; rememberUpdatedState lets it read the newest state anyway.
        val live = rememberUpdatedState(state)
        // Drops the override when a new radio frequency arrives and the last drag was over 800 ms
        // ago. Example: drag at 1000 ms, report at 1500 ms keeps it; a report at 1900 ms drops it.
        LaunchedEffect(state.freqKhz) {
            if (dragKhz != null && System.currentTimeMillis() - dragAt > 800L) dragKhz = null
        }
        // Each new dragAt cancels the running delay and starts another, so the override clears
        // 1200 ms after the last drag movement; the initial 0 starts no timer.
        LaunchedEffect(dragAt) {
            if (dragAt > 0L) {
                delay(1200L)
                dragKhz = null
            }
        }
        // Tune commands are sent at most every 150 ms.
        LaunchedEffect(dragKhz) {
            // Clearing the override sends nothing.
            val target = dragKhz ?: return@LaunchedEffect
            val now = System.currentTimeMillis()
            // Example: last sent at 1000 ms, now 1100 ms, so wait 50 ms. If dragKhz changes during
            // the wait, the effect is cancelled and restarted, so only the newest value reaches
            // remote.tune.
            if (now - lastSent < 150L) delay(150 - (now - lastSent))
            // Taken after the wait so the next interval counts from the real send.
            lastSent = System.currentTimeMillis()
            remote.tune(target, null)
        }

        // The readout shows the dragged value while one is set.
        val digits = fmtKhz3(dragKhz ?: state.freqKhz)
        // Characters with weight 0.0 are drawn as plain text, with '.' dimmed; every other
        // character gets a drag handler keyed on its own weight.
        val weights = digitWeights(digits)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Smaller screens get a smaller frequency readout
            val freqSize = if (narrow) 30.sp else 36.sp
            digits.forEachIndexed { i, ch ->
                val w = weights[i]
                if (w == 0.0) Text(
                    ch.toString(), color = if (ch == '.') dim else ink, fontSize = freqSize,
                    fontWeight = FontWeight.Bold, fontFamily = mono, maxLines = 1,
                )
                else Text(
                    ch.toString(), color = ink, fontSize = freqSize, fontWeight = FontWeight.Bold, fontFamily = mono, maxLines = 1,
                    modifier = Modifier.pointerInput(w, DragKhzHandler(w, dragKhzState, live, dragAtState)),
                )
            }
            Spacer(Modifier.width(4.dp))
            Text("kHz", color = dim, fontSize = 13.sp, modifier = Modifier.padding(bottom = 7.dp))
            // 44 dp touch area around the small edit icon; it opens the frequency dialog.
            Box(
                Modifier.width(44.dp).height(44.dp).clickable { freqOpen = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Edit, contentDescription = stringResource(R.string.freq_title),
                    modifier = Modifier.width(18.dp).height(18.dp), tint = dim,
                )
            }
            Spacer(Modifier.weight(1f))
            // Shows FT8 whenever the FT8 flag is set, whatever the underlying mode.
            Text(
                if (state.ft8) "FT8" else modeName(state.mode), color = amber,
                fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = mono,
                modifier = Modifier.padding(bottom = 7.dp),
            )
        }

        SMeter(state.smeterDb)

        // The slot bar appears in FT8 and also while any QSO stage other than idle is active.
        if (state.ft8 || qso.stage != "idle") SlotBar(qso)

        // A lambda taking a Modifier so the two layouts can size the button differently; only the
        // wide layout forces a 44 dp height.
        val listenButton: @Composable (Modifier) -> Unit = { m ->
            Button(
                onClick = { if (state.running) remote.stop() else remote.start() },
                modifier = if (!narrow) m.height(44.dp) else m,
                shape = RoundedCornerShape(10.dp),
                colors = if (state.running) ButtonDefaults.buttonColors(containerColor = elev, contentColor = ink)
                else ButtonDefaults.buttonColors(containerColor = amber, contentColor = onAmber),
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) {
                Text(
                    if (state.running) stringResource(R.string.stop) else stringResource(R.string.listen),
                    fontWeight = FontWeight.Bold, maxLines = 1,
                )
            }
        }
        // Pushes the audio request at once as well; the effect keyed on sound also runs afterwards
        // with the same value.
        val toggleSound = {
            sound = !sound
            App.instance.prefs.sound = sound
            remote.audio(sound && state.running)
        }
        // Falls back to a placeholder when modeName gives an empty string.
        val modeText = if (state.ft8) "FT8" else modeName(state.mode).ifEmpty { "\u2014" }
        // Picking FT8 calls setFt8(true) with the current mode. Any other mode first leaves FT8 if
        // it is on, then retunes the same frequency with the new mode.
        val onMode: (String) -> Unit = { m ->
            if (m == "FT8") remote.setFt8(true, state.mode)
            else { if (state.ft8) remote.setFt8(false, state.mode); remote.tune(state.freqKhz, m) }
        }
        // Tunes to the band's frequency and keeps the current mode; a label not found in BANDS
        // does nothing.
        val onBand: (String) -> Unit = { b ->
            BANDS.firstOrNull { it.first == b }?.let { remote.tune(it.second, state.mode) }
        }

        // Compact layout: one row whose height is IntrinsicSize.Min, so children using
        // fillMaxHeight match the tallest menu.
        if (narrow) {
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp).height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Menu(stringResource(R.string.mode), modeText, MODES, Modifier.weight(1f), true, onMode)
                Menu(stringResource(R.string.band), bandOf(state.freqKhz).ifEmpty { "\u2014" },
                    BANDS.map { it.first }, Modifier.weight(1f), true, onBand)
                listenButton(Modifier.width(74.dp).fillMaxHeight())
                Box(
                    Modifier.fillMaxHeight().width(42.dp).clip(RoundedCornerShape(10.dp))
                        .background(if (sound) amberDim else elev)
                        .clickable { toggleSound() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (sound) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
                        contentDescription = stringResource(R.string.sound), tint = if (sound) amber else dim,
                    )
                }
            }
        } else {
            // Wide layout: menus on one row, Listen and sound on a second.
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Menu(stringResource(R.string.mode), modeText, MODES, Modifier.weight(1f), onPick = onMode)
                Menu(stringResource(R.string.band), bandOf(state.freqKhz).ifEmpty { "\u2014" },
                    BANDS.map { it.first }, Modifier.weight(1f), onPick = onBand)
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listenButton(Modifier.weight(1f))
                Box(
                    Modifier.height(44.dp).width(52.dp).clip(RoundedCornerShape(10.dp))
                        .background(if (sound) amberDim else elev)
                        .clickable { toggleSound() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (sound) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
                        contentDescription = stringResource(R.string.sound), tint = if (sound) amber else dim,
                    )
                }
            }
        }

        // Notice from the remote, shown at most two lines.
        if (notice.isNotEmpty()) Text(
            notice, color = amber, fontSize = 11.sp, maxLines = 2,
            modifier = Modifier.padding(top = 4.dp),
        )

        // ---- QSO panel: FT8 on a transmitting rig, or a QSO in progress ----
        val isFt8 = state.ft8
        // Transmitting needs FT8, a connected rig that is not receive-only, and a running
        // receiver; with rigReceiver true, canTx is false.
        val canTx = isFt8 && state.rigConnected && !state.rigReceiver && state.running
        // The panel also stays while a QSO is in any stage other than idle even when canTx is
        // false, so Halt stays reachable.
        if (canTx || qso.stage != "idle") {
            Column(
                Modifier.fillMaxWidth().padding(top = if (narrow) 6.dp else 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (qso.enabled) amberDim else panel)
                    .padding(horizontal = 10.dp, vertical = if (narrow) 5.dp else 8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val title = when (qso.stage) {
                        "cq" -> stringResource(R.string.qso_cq_on)
                        "calling" -> "${stringResource(R.string.qso_with)} ${qso.dx}"
                        "done" -> "${stringResource(R.string.qso_done)} ${qso.dx}"
                        else -> stringResource(R.string.qso_idle)
                    }
                    Text(
                        title, color = if (qso.enabled) amber else dim, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    // While the QSO is enabled the button halts it; otherwise it offers CQ.
                    if (qso.enabled) Text(
                        stringResource(R.string.qso_halt), color = red, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { remote.halt() }.padding(4.dp),
                    )
                    else Text(
                        if (plus) "CQ" else "CQ \uD83D\uDD12", color = amber, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable {
                            // Without plus it opens the help dialog. With plus and an earlier
                            // confirmation it calls CQ directly. Otherwise it opens the call
                            // dialog with a placeholder Decode carrying -1L, which the dialog
                            // reads as a negative seq.
                            if (!plus) helpOpen = true
                            else if (confirmed) remote.cq()
                            else dialogDecode = Decode("", "CQ", "", 0, 0.0, "", "", true, -1L, 0.0, 0L, "", "", 0.0)
                        }.padding(4.dp),
                    )
                }
                // qso.tx counts from 1. With tx = 2 this shows msgs[1]; tx = 0 or past the end
                // gives null, so nothing is shown.
                val next = qso.msgs.getOrNull(qso.tx - 1) ?: ""
                if (next.isNotEmpty()) Text(
                    stringResource(R.string.qso_next) + ": " + next, color = ink, fontSize = 12.sp, fontFamily = mono,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Only the first log entry is shown.
                qso.log.firstOrNull()?.let {
                    Text(it, color = faint, fontSize = 10.sp, fontFamily = mono, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        // ---- DECODES ---------------------------------------------------------
        Row(
            Modifier.fillMaxWidth().padding(top = if (narrow) 6.dp else 10.dp, bottom = if (narrow) 2.dp else 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.decodes).uppercase(Locale.ROOT),
                color = faint, fontSize = 10.sp, letterSpacing = 1.sp,
            )
            Spacer(Modifier.width(6.dp))
            // The count is hidden while it is zero.
            if (state.decodesTotal > 0) {
                Text("${state.decodesTotal}", color = faint, fontSize = 11.sp, fontFamily = mono)
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(panel),
        ) {
            // A placeholder row stands in for an empty list.
            if (decodes.isEmpty()) {
                item(content = ComposableSingletonsRxScreen.decodesNoneItem)
            }
            // Keying on seq keeps each row's identity while decodes are added or cleared. The
            // function RxItemContent returns is invoked with the item scope and index.
            items(decodes.size, key = { decodes[it].seq }) { i ->
                // A decode can be answered only while this phone can transmit FT8.
                RxItemContent(decodes, canTx, plusState, remote, narrow, host, helpOpenState, confirmedState, dialogDecodeState)(this, i)
            }
        }

        // ---- push-to-talk for voice modes on a transmitting rig ----------------
        if (state.rigConnected && !state.rigReceiver && state.running && !isFt8) {
            val context = LocalContext.current
            // Checked once when the PTT box enters composition; after that only the permission
            // launcher's result updates it.
            val micOkState = remember {
                mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            }
            var micOk by micOkState
            // Granting the microphone also sets txArmed, so the grant counts as consent to
            // transmit.
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
                micOk = ok
                if (ok) txArmed = true
            }
            // Keys txArmed and micOk restart the gesture handler when either changes, so it acts
            // on current values; it gets the launcher and the state holders it may change.
            Box(
                Modifier.fillMaxWidth().padding(top = 8.dp).height(46.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (state.ptt) red else elev)
                    .pointerInput(txArmed, micOk, PttHandler(launcher, remote, plusState, helpOpenState, micOkState, txArmedState, txAskState)),
                contentAlignment = Alignment.Center,
            ) {
                // The label prefix depends on whether plus is active.
                Text(
                    (if (plus) "\uD83C\uDF99 " else "\uD83D\uDD12 ") + stringResource(R.string.ptt),
                    color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                )
            }
        }
        Spacer(Modifier.height(if (narrow) 4.dp else 8.dp))
    }

    // The frequency dialog is placed outside the Column so it overlays the whole screen.
    if (freqOpen) {
        // Remembered inside the if, so each opening starts again from the current frequency, or
        // empty when it is 0.
        var freqText by remember {
            mutableStateOf(if (state.freqKhz > 0.0) fmtKhz(state.freqKhz).replace("\u2009", "") else "")
        }
        // OK turns commas into dots and drops spaces before parsing; "14,074" becomes 14.074. Text
        // that does not parse, or a value of 0 or less, tunes nothing, and the dialog closes
        // either way.
        AlertDialog(
            onDismissRequest = { freqOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    freqText.replace(',', '.').replace(" ", "").toDoubleOrNull()?.let {
                        if (it > 0.0) remote.tune(it, null)
                    }
                    freqOpen = false
                }, content = ComposableSingletonsRxScreen.freqOkButton)
            },
            dismissButton = { TextButton(onClick = { freqOpen = false }, content = ComposableSingletonsRxScreen.freqCancelButton) },
            title = ComposableSingletonsRxScreen.freqTitle,
            text = {
                OutlinedTextField(
                    value = freqText, onValueChange = { freqText = it },
                    textStyle = TextStyle(color = ink, fontSize = 22.sp, fontFamily = mono),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            },
            containerColor = elev,
        )
    }

    // A decode with a negative seq stands for calling CQ.
    dialogDecode?.let { d ->
        AlertDialog(
            onDismissRequest = { dialogDecode = null },
            confirmButton = {
                TextButton(onClick = {
                    if (d.seq < 0L) remote.cq() else remote.call(d)
                    confirmed = true
                    dialogDecode = null
                }, content = ComposableSingletonsRxScreen.qsoOkButton)
            },
            dismissButton = { TextButton(onClick = { dialogDecode = null }, content = ComposableSingletonsRxScreen.qsoCancelButton) },
            title = {
                Text(
                    if (d.seq < 0L) stringResource(R.string.qso_cq_q)
                    else stringResource(R.string.qso_call_q) + " " + d.call + "?",
                    color = ink,
                )
            },
            text = ComposableSingletonsRxScreen.qsoCallText,
            containerColor = elev,
        )
    }

    // Shown when a plus-only action is tried without plus; its only button closes it.
    if (helpOpen) {
        AlertDialog(
            onDismissRequest = { helpOpen = false },
            confirmButton = { TextButton(onClick = { helpOpen = false }, content = ComposableSingletonsRxScreen.plusOkButton) },
            title = ComposableSingletonsRxScreen.plusTitle,
            text = ComposableSingletonsRxScreen.plusText,
            containerColor = elev,
        )
    }

    // OK sets txArmed, which is remembered for as long as RxScreen stays composed; Cancel and
    // dismiss leave it unarmed. txAskState reaches PttHandler as a holder.
    if (txAsk) {
        AlertDialog(
            onDismissRequest = { txAsk = false },
            confirmButton = {
                TextButton(onClick = {
                    txArmed = true
                    txAsk = false
                }, content = ComposableSingletonsRxScreen.pttOkButton)
            },
            dismissButton = { TextButton(onClick = { txAsk = false }, content = ComposableSingletonsRxScreen.pttCancelButton) },
            title = ComposableSingletonsRxScreen.pttConfirmTitle,
            text = ComposableSingletonsRxScreen.pttConfirmText,
            containerColor = elev,
        )
    }
}
