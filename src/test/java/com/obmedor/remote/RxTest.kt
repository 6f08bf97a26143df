/*
 * Drives the RX tab of a paired app against a scripted host: each test pushes host events, acts on
 * the screen through Ui, then checks the JSON commands the host records or what the screen shows.
 * The `status` helper and most `host.event` calls must come after `Ui.launchPaired`, because the
 * app only hears events once the LAN link is up. Assertions on commands go through `sent`, which
 * polls, because commands arrive from background threads. The PTT test also fakes the microphone
 * so that frames reach the host.
 */
package com.obmedor.remote

import android.Manifest
import com.obmedor.remote.stubs.HostStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The RX tab paired with the host: receiving, decodes and QSO, and PTT. */
@RunWith(RobolectricTestRunner::class)
class RxTest : AppTest() {
    private val host = HostStandIn("ABCD-1234")

    @After fun close() = host.close()

    /**
     * Polls until this exact JSON string, byte for byte with its key order, is among the commands
     * the host has received; it fails after the waitFor timeout.
     */
    private fun sent(json: String) = Ui.waitFor(json) { host.commands.contains(json) }

    /**
     * Waits only for a nonzero frequency in the remote state, so once a frequency is known any
     * later call returns after one idle pass, not when the new status lands.
     */
    private fun status(json: String) {
        host.event("rx:status", json)
        Ui.waitFor("the status") { App.instance.remote.state.value.freqKhz > 0 }
    }

    @Test
    fun sourceTuningModesBandsMeterAndSound() {
        Ui.launchPaired(host)
        // The two receivers cover different ranges, so at 14074 kHz only the first one's band
        // contains the tuned frequency.
        host.event("receivers", """[{"url":"http://one.example:8073","name":"Kiwi One","bands":"0-30000000"},
            {"url":"http://vhf.example:8073","name":"Kiwi VHF","bands":"144000000-146000000"}]""")
        // These values set up the first screen: smeter_db -73 has to show as "S9+0", and running
        // with message "connecting" has to show the connecting line and a Stop button.
        status("""{"running":true,"message":"connecting","freq_khz":14074,"mode":"usb","smeter_db":-73}""")
        Ui.click("RX")
        assertTrue(Ui.shows("S9+0") && Ui.shows("Connecting…") && Ui.shows("Stop"))

        Ui.click("SOURCE"); Ui.click("Air")
        sent("""{"cmd":"source","kind":"air"}""")
        Ui.click("SOURCE"); Ui.click("Online receiver")
        // The picker lists by default only receivers whose bands include the current frequency,
        // which hides the VHF entry.
        assertTrue(Ui.shows("Kiwi One") && !Ui.shows("Kiwi VHF"))
        Ui.click("Show all")
        // The filter field is found by its placeholder, and "vhf" then hides the HF receiver even
        // in the full list.
        Ui.type("Filter (e.g. N0CALL or 10km)", "vhf")
        assertFalse(Ui.shows("Kiwi One"))
        Ui.click("Kiwi VHF")
        sent("""{"cmd":"source","kind":"online","url":"http://vhf.example:8073"}""")
        assertFalse(Ui.shows("Select remote receiver"))

        Ui.click("Stop")
        sent("""{"cmd":"stop"}""")
        Ui.click("Frequency, kHz")
        // A comma is accepted as the decimal separator, so "7074,5" becomes 7074.5 in the tune
        // command.
        Ui.type("14074", "7074,5")
        Ui.click("OK")
        sent("""{"cmd":"tune","khz":7074.5}""")
        // Input that does not parse must send nothing, so the command count taken here must be the
        // same after the dialog closes.
        val before = host.commands.size
        Ui.click("Frequency, kHz"); Ui.type("14074", "abc"); Ui.click("OK")
        // Gives any stray command time to arrive before the count is compared.
        Ui.idle(300)
        assertEquals(before, host.commands.count { true })

        Ui.click("MODE"); Ui.click("FT8")
        // Choosing FT8 sends an ft8 command with the underlying mode, not a tune command.
        sent("""{"cmd":"ft8","on":true,"mode":"usb"}""")
        Ui.click("MODE"); Ui.click("LSB")
        // Switching to LSB retunes at the current 14074 kHz, with the mode named as it appears in
        // the menu.
        sent("""{"cmd":"tune","khz":14074.0,"mode":"LSB"}""")
        Ui.click("BAND"); Ui.click("40m")
        sent("""{"cmd":"tune","khz":7074.0,"mode":"usb"}""")

        // Dragging 30 px up moves that digit by one step: 14074 becomes 15074, sent without a mode
        // field.
        Ui.drag("4", -30f) // the thousands digit of 14 074, dragged up one step
        sent("""{"cmd":"tune","khz":15074.0}""")

        // A partial status carries only the meter, and -100 dB must map to S4.
        host.event("rx:status", """{"smeter_db":-100}""")
        Ui.waitFor("S4") { Ui.shows("S4") }
        Ui.click("Sound")
        // The Sound switch both stores the preference and tells the host to stop the audio.
        assertFalse(App.instance.prefs.sound)
        sent("""{"cmd":"audio","on":false}""")
    }

    @Test
    fun decodesAndTheQsoPanelBehindPlus() {
        Ui.launchPaired(host)
        status("""{"running":true,"ft8":true,"freq_khz":14074,"mode":"usb"}""")
        host.event("rig:state", """{"connected":true,"receiver":false}""")
        // A CQ decode whose slot_utc is 142315 must show in the QSO panel as "14:23".
        host.event("rx:decode", """{"call":"F4XYZ","text":"CQ F4XYZ JN18","dial_khz":14074,"grid":"JN18","is_cq":true,"freq":1200,"slot_utc":"142315"}""")
        Ui.click("RX")
        // Without Plus, the CQ button carries a locked suffix, and a click on it only opens the
        // "Plus needed" dialog.
        Ui.waitFor("the QSO panel") { Ui.shows("CQ \uD83D\uDD12") && Ui.shows("14:23") }
        Ui.click("CQ \uD83D\uDD12")
        assertTrue(Ui.shows("Plus needed"))
        Ui.click("OK")

        host.event("plus", """{"active":true}""")
        // After the plus event the label becomes plain "CQ", which is matched as a whole text.
        Ui.waitFor("Plus") { Ui.texts().contains("CQ") }
        Ui.click("CQ")
        assertTrue(Ui.shows("Call CQ?") && Ui.shows("The station program will transmit for you."))
        Ui.click("OK")
        sent("""{"cmd":"cq"}""")
        Ui.click("CQ")
        // Only the first CQ asks for confirmation; the second click must send a second identical
        // command at once.
        Ui.waitFor("a second CQ without asking") { host.commands.count { it == """{"cmd":"cq"}""" } == 2 }
        Ui.click("14:23")
        // Clicking the decode row calls that station, echoing its text, its audio offset as a
        // double and its slot.
        sent("""{"cmd":"call","call":"F4XYZ","text":"CQ F4XYZ JN18","freq":1200.0,"slot_utc":"142315"}""")

        // The qso:state event fills the panel with the DX call and the next message from msgs,
        // indexed by tx.
        host.event("qso:state", """{"dx":"F4XYZ","stage":"calling","enabled":true,"tx":2,"even":true,"msgs":["CQ DL1ABC JO50","F4XYZ DL1ABC JO50"]}""")
        Ui.waitFor("the QSO") { Ui.shows("QSO with F4XYZ") && Ui.shows("Next: F4XYZ DL1ABC JO50") }
        assertTrue(Ui.texts().any { it == "TX" || it == "RX" })
        Ui.click("Halt")
        sent("""{"cmd":"halt"}""")

        // A new frequency means a band jump, which must empty the decode list.
        status("""{"freq_khz":7074}""")
        Ui.waitFor("the decodes to clear after the jump") { Ui.shows("No decodes yet") }
    }

    @Test
    fun pttStreamsTheMicrophoneWhileHeld() {
        val activity = Ui.launchPaired(host).get()
        // PTT needs the record permission, so it is granted before the press.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Each read blocks 40 ms and reports a full buffer, which paces the frames
                // streamed to the host.
                Thread.sleep(40); return sizeInBytes
            }
        })
        status("""{"running":true,"freq_khz":14200,"mode":"usb"}""")
        host.event("rig:state", """{"connected":true,"receiver":false}""")
        Ui.click("RX")
        Ui.waitFor("the PTT button") { Ui.shows("PTT") }
        // Pressed and released at once; while Plus is inactive the press opens only the "Plus
        // needed" dialog.
        Ui.press("PTT")()
        assertTrue(Ui.shows("Plus needed"))
        Ui.click("OK")

        host.event("plus", """{"active":true}""")
        Ui.waitFor("Plus") { Ui.shows("\uD83C\uDF99 PTT") }
        Ui.press("PTT")()
        // With Plus active, the first press asks for confirmation instead of transmitting.
        assertTrue(Ui.shows("Transmit?"))
        Ui.click("OK")
        val release = Ui.press("PTT")
        sent("""{"cmd":"ptt","on":true}""")
        Ui.waitFor("microphone frames") { host.frames.size >= 2 }
        val f = host.frames.first()
        // The first two bytes of a frame, read as a little-endian unsigned 16-bit value, must
        // equal 16000.
        assertEquals(16000, (f[0].toInt() and 0xff) or ((f[1].toInt() and 0xff) shl 8))
        release()
        sent("""{"cmd":"ptt","on":false}""")
        // Two samples taken 200 ms apart must be equal, which proves that streaming stopped after
        // the release.
        Thread.sleep(200)
        val n = host.frames.size
        Thread.sleep(200)
        assertEquals(n, host.frames.size)
    }
}
