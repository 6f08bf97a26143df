/*
 * Runs the app without a host: it listens through receivers found in a served receiver list, and
 * decodes FT8 on the device. The list holds two entries, near and far, and near refuses every
 * connection, so each listen falls through to far. The tests then drive tuning, mode, waterfall
 * and stop through Ui, and check what far was sent, what was played, the logs and the remote
 * state.
 */
package com.obmedor.remote

import com.obmedor.remote.stubs.KiwiStandIn
import com.obmedor.remote.stubs.ListStandIn
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog

/** Standalone receiving through KiwiSDR receivers, and on-device FT8. */
@RunWith(RobolectricTestRunner::class)
class StandaloneTest : AppTest() {
    /**
     * Answers every connection attempt with badp=1, which the app must report as a refusal before
     * it moves on.
     */
    private val near = KiwiStandIn(answer = "badp=1")
    /**
     * Has the default answer, so it accepts the connection and becomes the receiver that carries
     * sound.
     */
    private val far = KiwiStandIn()
    /**
     * Entries are listed near first, each in the JSON shape that `entry` builds, inside a
     * JavaScript array literal with a trailing comma.
     */
    private val list = ListStandIn("var kiwisdr_com = [\n" + entry("Near Kiwi", near.url, "(50.1, 14.1)") + ",\n" +
        entry("Far Kiwi", far.url, "(39, -98)") + ",\n];")

    private fun entry(name: String, url: String, gps: String) =
        """{"offline":"no","status":"active","ext_api":"1","url":"$url","name":"$name","loc":"Somewhere","gps":"$gps","users":"0","users_max":"4","bands":"0-30000000","sdr_hw":"KiwiSDR"}"""

    @After fun close() { near.close(); far.close(); list.close() }

    private fun listening() {
        Ui.click("RX")
        Ui.click("Listen")
        // An open sound channel shows as the first "SET mod=" command that far receives.
        Ui.waitFor("the sound channel") { far.commands.any { it.startsWith("SET mod=") } }
    }

    @Test
    fun listensOnTheNextReceiverTunesAndShowsTheWaterfall() {
        val played = CopyOnWriteArrayList<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data }
        val app = Ui.launchStandalone()
        listening()
        Ui.waitFor("the notice") { Ui.shows("Near Kiwi: refused (badp=1): a password, or no free channel · trying the next receiver") }
        // The default USB passband of 200 to 3000 Hz is sent at the stored 14074 kHz.
        assertTrue(far.commands.contains("SET mod=usb low_cut=200 high_cut=3000 freq=14074.000"))
        // The receiver that answered is remembered for the next start.
        assertEquals(far.url, App.instance.prefs.lastRxUrl)
        far.sound(ShortArray(512) { (it * 50).toShort() }, 470)
        // 512 samples arrive as 1024 bytes at the audio track, so 16-bit samples pass through
        // unresampled.
        Ui.waitFor("sound") { played.sumOf { it.size } == 1024 && Ui.shows("S7") }

        Ui.click("Frequency, kHz"); Ui.type("14074", "7074"); Ui.click("OK")
        Ui.waitFor("the tune") { far.commands.contains("SET mod=usb low_cut=200 high_cut=3000 freq=7074.000") }
        assertEquals(7074.0, App.instance.prefs.lastKhz, 0.0)
        Ui.click("MODE"); Ui.click("LSB")
        // In LSB the passband cuts are the negatives of the USB ones, swapped: -3000 to -200.
        Ui.waitFor("the mode") { far.commands.contains("SET mod=lsb low_cut=-3000 high_cut=-200 freq=7074.000") }

        Ui.click("Waterfall")
        // Opening the Waterfall tab opens a second channel on the same receiver, centred on the
        // current frequency.
        Ui.waitFor("the W/F channel") { far.waterfallOpen && far.commands.contains("SET zoom=12 cf=7074.000") }
        far.waterfall(ByteArray(1024) { (it % 256).toByte() })
        // One row must land in remote.wfRows, and the frequency scale must show the centre with
        // grouped digits.
        Ui.waitFor("a waterfall row") { App.instance.remote.wfRows.isNotEmpty() && Ui.shows("7\u2009074") }

        Ui.click("RX")
        // Now both receivers refuse, so the next listen must run off the end of the list.
        far.answer = "too_busy=1"
        Ui.click("Stop")
        Ui.click("Listen")
        // The notice keeps the first refusal and ends with the frequency for which no receiver is
        // left.
        Ui.waitFor("the end of the list") { Ui.shows("Near Kiwi: refused (badp=1): a password, or no free channel · No receiver left for 7\u2009074 kHz") }

        // Stopping the activity must also stop the receiver.
        app.pause().stop()
        assertFalse(App.instance.remote.state.value.running)
    }

    @Test
    fun ft8SlotsRunThroughTheNativeDecoder() {
        // Stored before launch, so the app starts in FT8 mode.
        App.instance.prefs.lastMode = "FT8"
        Ui.launchStandalone()
        listening()
        assertTrue(Ui.shows("FT8"))
        // Sends 360 000 zero samples at once, then tops up in the loop below until the decoder
        // logs a finished slot.
        far.sound(ShortArray(12_000 * 30), 0)
        Ui.waitFor("a decoded slot") {
            // Each miss feeds 1200 more samples and sleeps 100 ms, so the slot boundary is reached
            // however the clock falls.
            ShadowLog.getLogsForTag("ft8").any { it.msg.matches(Regex("slot \\d{6}: 0 decodes in \\d+ ms")) } ||
                run { far.sound(ShortArray(1200), 0); Thread.sleep(100); false }
        }
        // Silence must yield no decode lines and nothing in remote.decodes.
        assertFalse(ShadowLog.getLogsForTag("ft8").any { it.msg.startsWith("decode:") })
        assertTrue(App.instance.remote.decodes.value.isEmpty())
        // When the receiver drops the link, the app must stop and name the receiver with "no
        // answer".
        far.hangUp()
        Ui.waitFor("the receiver's close") { Ui.shows("Far Kiwi: no answer") }
        assertFalse(App.instance.remote.state.value.running)
    }
}
