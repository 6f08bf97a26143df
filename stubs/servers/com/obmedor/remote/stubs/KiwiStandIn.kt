// Stand-in for a KiwiSDR receiver (a device's web server). WebSocket /kiwi/<stamp>/SND and
// /kiwi/<stamp>/W/F on the loopback: `SET auth` is answered with MSG lines (audio_rate=12000 and
// badp=0, or the refusal a run asks for), the SET commands are recorded, and SND frames (S-meter
// word in bytes 8-9, big-endian 16-bit samples from byte 10) and W/F frames (15-byte header, one
// byte per bin) are sent from what the run gives.
package com.obmedor.remote.stubs

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class KiwiStandIn(
    /** What `SET auth` gets on the sound channel: "badp=0" lets the phone in; "badp=1",
     *  "too_busy=1" or "down=1" turns it away. */
    @Volatile var answer: String = "badp=0",
) : AutoCloseable {
    val commands = CopyOnWriteArrayList<String>()
    @Volatile private var snd: WebSocket? = null
    @Volatile private var wf: WebSocket? = null

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().withWebSocketUpgrade(Channel(request.path.orEmpty().endsWith("/W/F")))
        }
        start(InetAddress.getLoopbackAddress(), 0)
    }

    /** The receiver's address as the receiver list gives it. */
    val url: String get() = "http://${server.hostName}:${server.port}"

    private inner class Channel(private val waterfall: Boolean) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            commands += text
            if (!text.startsWith("SET auth")) return
            if (waterfall) wf = webSocket else snd = webSocket
            msg(webSocket, "audio_rate=12000")
            msg(webSocket, if (waterfall) "badp=0" else answer)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    private fun msg(ws: WebSocket, text: String) {
        ws.send(ByteString.of(*"MSG $text".toByteArray()))
    }

    /** One SND frame: flags, sequence, the S-meter word (tenths of a dB above -127), then the
     *  samples big-endian. */
    fun sound(samples: ShortArray, smeter: Int) {
        val b = ByteArray(10 + samples.size * 2)
        "SND".toByteArray().copyInto(b)
        b[8] = (smeter shr 8).toByte(); b[9] = smeter.toByte()
        samples.forEachIndexed { i, s -> b[10 + 2 * i] = (s.toInt() shr 8).toByte(); b[11 + 2 * i] = s.toByte() }
        snd?.send(ByteString.of(*b))
    }

    /** One W/F frame of bins. */
    fun waterfall(bins: ByteArray) {
        wf?.send(ByteString.of(*("W/F".toByteArray() + ByteArray(12) + bins)))
    }

    /** Closes the sound channel cleanly, as a receiver does on a kick or a timeout. */
    fun hangUp() { snd?.close(1000, "kicked") }

    val soundOpen: Boolean get() = snd != null
    val waterfallOpen: Boolean get() = wf != null

    override fun close() = server.shutdown()
}
