/*
 * Launches the app paired to a local host and sends one frame of each event kind. It also sends an
 * audio frame and a malformed text frame. It then checks the Remote state flows, the visible text
 * and the bytes handed to the audio track. Several frames carry the literal string null or
 * booleans written as strings, and the assertions fix how each one is read.
 */
package com.obmedor.remote

import com.obmedor.remote.stubs.HostStandIn
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

/** Every frame the host sends, as the phone takes it in. */
@RunWith(RobolectricTestRunner::class)
class HostEventsTest : AppTest() {
    private val host = HostStandIn("ABCD-1234")

    @After fun close() = host.close()

    @Test
    fun hostFramesReachTheScreensAndTheSpeaker() {
        // The audio listener may be called off the test thread, so the list has to tolerate
        // concurrent adds.
        val played = CopyOnWriteArrayList<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data }
        Ui.launchPaired(host)
        val r = App.instance.remote
        Ui.click("RX")
        host.event("rx:status", """{"running":true,"freq_khz":14074,"mode":"usb","smeter_db":-80,"message":"receiving"}""")
        host.event("rig:state", """{"name":"IC-7300","connected":true,"receiver":false}""")
        // This frame carries only ptt. The expected RxState still holds the rig name and connected
        // flag, so partial rig frames merge into the earlier state.
        host.event("rig:state", """{"ptt":true}""")
        // A name of null comes out as an empty string, as the Source assertion shows. In the qso
        // log list the same text is kept as it is.
        host.event("src", """{"kind":"mine","name":"null","host":""}""")
        host.event("rx:decode", """{"call":"F4XYZ","text":"CQ F4XYZ JN18","snr":-5,"dial_khz":14074,"entity":"France","grid":"JN18","is_cq":true,"slot_utc":"142315","freq":1200}""")
        // K1AB is expected to be dropped, because its dial frequency is far from the status
        // frequency of 14074 kHz.
        host.event("rx:decode", """{"call":"K1AB","text":"CQ K1AB FN42","dial_khz":7074}""")
        host.event("rx:notice", "\"receiver moved\"")
        host.event("qso:state", """{"dx":"F4XYZ","stage":"calling","enabled":true,"tx":"1","msgs":["F4XYZ DL1ABC JO50"],"log":["null"]}""")
        host.event("plus", """{"active":false}""")
        // The bands value null is expected back as an empty string, and users and users_max become
        // the numbers 1 and 4.
        host.event("receivers", """[{"url":"http://kiwi.example:8073","name":"Kiwi One","users":"1","users_max":"4","bands":"null"}]""")
        host.event("log", """[{"qso_date":"20261201","time_on":"1200","call":"F4XYZ","band":"20m","mode":"FT8","rst_sent":"-05","rst_rcvd":"-10","country":"France","gridsquare":"JN18"}]""")
        host.event("heard:st", """{"ttl_min":30,"rows":{"F4XYZ":{"st":"cq","qso":"true","qsl":false}}}""")
        host.event("rx:wf", """{"bins":"AAEC","cf_khz":14074,"span_khz":12}""")
        Ui.waitFor("the frames") { r.wfTick.value > 0 }
        // 960 bytes at 12 000 Hz. The last assertion expects exactly these 960 bytes to be played.
        host.audio(12000, ByteArray(960) { it.toByte() })
        host.text("""{"ok":"maybe"}""")
        Ui.waitFor("the bad-frame report and the sound") { host.reports.any { "reason: bad frame" in it.second } && played.isNotEmpty() }

        // The 14:23 text is the hour and minute of slot_utc 142315.
        assertTrue(Ui.shows("14:23") && Ui.shows("receiver moved") && Ui.shows("IC-7300") && Ui.shows("ON AIR"))
        assertEquals(listOf("F4XYZ"), r.decodes.value.map { it.call })
        assertEquals(RxState(running = true, freqKhz = 14074.0, mode = "usb", smeterDb = -80.0, message = "receiving",
            rigName = "IC-7300", rigConnected = true, ptt = true), r.state.value)
        assertEquals(Source("mine", "", ""), r.source.value)
        assertEquals(QsoState(dx = "F4XYZ", stage = "calling", enabled = true, tx = 1, msgs = listOf("F4XYZ DL1ABC JO50"), log = listOf("null")), r.qso.value)
        assertEquals(Receiver("http://kiwi.example:8073", "Kiwi One", "", "", 1, 4, ""), r.receivers.value!!.single())
        assertEquals(Qso("20261201", "1200", "F4XYZ", "20m", "FT8", "-05", "-10", "", "France", "JN18"), r.log.value.single())
        assertEquals(mapOf("F4XYZ" to Remote.HeardSt("cq", true, false)), r.heardSt.value)
        assertEquals(30.0, r.ttlMin.value, 0.0)
        assertEquals(listOf(0, 1, 2), r.wfRows.single().bins.map { it.toInt() })
        assertEquals(960, played.sumOf { it.size })
    }
}
