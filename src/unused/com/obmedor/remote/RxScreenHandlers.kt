package com.obmedor.remote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

// This part of the RxScreen top-level functions holds the state readers and writers,
// the source menu items, and the click handlers for the remote screen.
// Members used here but declared in other parts:
// private val BANDS: List<Pair<String, Double>>
// private fun readSource(state: State<Source>): Source
// private fun readRxState(state: State<RxState>): RxState
// fun writeDecode(state: MutableState<Decode?>, decode: Decode?) : Unit
// fun readPlus(state: State<Boolean>): Boolean

@Composable
private fun ColumnScope.sourceMenuItems(
    remote: Remote,
    source: State<Source>,
    menuOpen: MutableState<Boolean>,
    showKiwiDialog: MutableState<Boolean>,
) {
    // Highlighted when the current source kind is online; choosing it opens the receiver dialog
    // and asks for the receiver list rather than switching source at once.
    DropdownMenuItem(
        text = {
            Text(
                text = stringResource(R.string.src_online) + "…",
                color = if (readSource(source).kind == "online") amber else ink,
            )
        },
        onClick = {
            writeMenuOpen(menuOpen, false)
            writeKiwiDialog(showKiwiDialog, true)
            remote.requestReceivers()
        },
    )
    // When the remote is its own, the mine and air sources are hidden and only the closing item is
    // shown.
    if (!remote.own) {
        DropdownMenuItem(
            text = {
                Text(
                    text = stringResource(R.string.src_mine),
                    color = if (readSource(source).kind == "mine") amber else ink,
                )
            },
            onClick = {
                writeMenuOpen(menuOpen, false)
                remote.source("mine")
            },
        )
        DropdownMenuItem(
            text = {
                Text(
                    text = stringResource(R.string.src_air),
                    color = if (readSource(source).kind == "air") amber else ink,
                )
            },
            onClick = {
                writeMenuOpen(menuOpen, false)
                remote.source("air")
            },
        )
    } else {
        // This item only closes the menu and does not change the source.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.kiwi_other)) },
            onClick = { writeMenuOpen(menuOpen, false) },
        )
    }
}

/** Listen through the KiwiSDR at this URL and close the receiver dialog. */
private fun listenKiwi(remote: Remote, showKiwiDialog: MutableState<Boolean>, url: String) {
    // The dialog is closed before the source switch, so it is already shut when source is called.
    writeKiwiDialog(showKiwiDialog, false)
    remote.source("kiwi", url)
}

fun readDoubleOrNull(s: MutableState<Double?>) = s.value

fun writeHelpOpen(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

fun readConfirmed(s: MutableState<Boolean>) = s.value

private fun writeConfirmed(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readText17(s: MutableState<String>) = s.value

private fun readSound(s: MutableState<Boolean>) = s.value

private fun writeFlag21(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag23(s: MutableState<Boolean>) = s.value

private fun writeFlag24(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

fun readFlag29(s: MutableState<Boolean>) = s.value

private fun readFlag26(s: MutableState<Boolean>) = s.value

private fun toggleRunning(remote: Remote, state: State<RxState>) {
    if (readRxState(state).running) remote.stop() else remote.start()
}

fun writeFlag27(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun toggleSound(
    remote: Remote,
    sound: MutableState<Boolean>,
    state: State<RxState>,
) {
    // Flip first, then read the stored flag back, so the saved preference and the audio call both
    // use the new value rather than the old one.
    sound.value = !readSound(sound)
    App.instance.prefs.sound = readSound(sound)
    // Audio is on only while sound is enabled and the receiver is running; turning sound on while
    // stopped stores the choice without starting audio.
    remote.audio(readSound(sound) && readRxState(state).running)
}

private fun writeFlag30(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readDouble33(s: MutableState<Double>) = s.value

private fun writeDouble34(s: MutableState<Double>, v: Double) {
    s.value = v
}

private fun readFlag36_2(s: MutableState<Boolean>) = s.value

private fun tuneMode28(remote: Remote, state: State<RxState>, m: String) {
    // Retunes at the current frequency, so only the mode changes.
    remote.tune(readRxState(state).freqKhz, m)
}

/** Tune to the dial frequency of the named band, keeping FT8 if it's on. */
private fun tuneBand28(remote: Remote, state: State<RxState>, b: String) {
    // first throws NoSuchElementException when b is not a name in BANDS, so callers must pass a
    // listed band name. FT8 is kept on the new band; otherwise the mode argument is null.
    remote.tune(BANDS.first { it.first == b }.second, if (readRxState(state).ft8) "FT8" else null)
}

private fun tuneMode29(remote: Remote, state: State<RxState>, m: String) {
    remote.tune(readRxState(state).freqKhz, m)
}

/** Tune to the dial frequency of the named band, keeping FT8 if it's on. */
private fun tuneBand29(remote: Remote, state: State<RxState>, b: String) {
    // Same lookup as tuneBand28: an unknown band name throws rather than leaving the tuning
    // unchanged.
    remote.tune(BANDS.first { it.first == b }.second, if (readRxState(state).ft8) "FT8" else null)
}

private fun writeMenuOpen(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag36_5(s: MutableState<Boolean>) = s.value

private fun writeKiwiDialog(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readLong36_16(s: MutableState<Long>) = s.value

private fun readDecode(s: MutableState<Decode?>) = s.value

fun writeLong36_17(s: MutableState<Long>, v: Long) {
    s.value = v
}

private fun readFlag11(s: MutableState<Boolean>) = s.value

private fun readLong36_19(s: MutableState<Long>) = s.value

private fun writeLong36_20(s: MutableState<Long>, v: Long) {
    s.value = v
}

/**
 * CQ button: without Plus, open the help; otherwise call CQ directly once confirmed,
 * or else select a CQ placeholder decode.
 */
private fun cqClick(
    remote: Remote,
    plus: State<Boolean>,
    helpOpen: MutableState<Boolean>,
    confirmed: MutableState<Boolean>,
    selected: MutableState<Decode?>,
) {
    if (!readPlus(plus)) {
        writeHelpOpen(helpOpen, true)
    } else if (readConfirmed(confirmed)) {
        remote.cq()
    } else {
        // The placeholder carries seq -1, which replyToDecode treats as a call for CQ instead of a
        // reply to a station.
        writeDecode(
            selected,
            Decode("", "CQ", "", 0, 0.0, "", "", true, -1L, 0.0, 0L, "", "", 0.0),
        )
    }
}

fun readFlag36_35(s: MutableState<Boolean>) = s.value

private fun writeFlag36_36(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readText38(s: MutableState<String>) = s.value

/** Reply to a decode: set the confirmed flag, call CQ for a placeholder (seq < 0) or
 *  call the station, then clear the selection. */
private fun replyToDecode(
    d: Decode,
    remote: Remote,
    confirmed: MutableState<Boolean>,
    selected: MutableState<Decode?>,
) {
    writeConfirmed(confirmed, true)
    // A negative seq marks the CQ placeholder built by cqClick, so it has no station to call.
    if (d.seq < 0) remote.cq() else remote.call(d)
    // The selection is cleared after the call, so the next tap starts from nothing selected.
    writeDecode(selected, null)
}
