// Stand-in for the host program (the desktop station program that commands the radio) and for
// the site relay and report server. A plain WebSocket server: it answers `hello`, records every
// command and binary frame, and sends the events a run hands it. The LAN side listens on the
// loopback at a free port; the site (wss://deck-server.example, TLS with the certificate that
// tools/prepare.sh makes) and the report endpoints (/api/v1/phone/...) listen on port 443.
package com.obmedor.remote.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class HostStandIn(
    private val code: String,
    private val call: String = "DL1ABC",
    private val grid: String = "JO50",
    /** Runs the site relay and report server on port 443 too. */
    site: Boolean = true,
) : AutoCloseable {
    /** Commands (JSON text) and binary frames from the phone, and the reports posted. */
    val commands = CopyOnWriteArrayList<String>()
    val frames = CopyOnWriteArrayList<ByteString>()
    val reports = CopyOnWriteArrayList<Pair<String, String>>()
    /** Answer `hello` as a host that is offline. */
    @Volatile var offline = false
    /** The status the report endpoints answer with. */
    @Volatile var reportStatus = 200
    /** The LAN addresses this host tells the phone after pairing. */
    @Volatile var lan = listOf<String>()
    @Volatile private var phone: WebSocket? = null

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true))
                return MockResponse().withWebSocketUpgrade(Link())
            reports += request.path.orEmpty() to request.body.readUtf8()
            return MockResponse().setResponseCode(reportStatus)
        }
    }

    private val lanServer = MockWebServer().apply { dispatcher = this@HostStandIn.dispatcher; start(InetAddress.getLoopbackAddress(), 0) }
    private val siteServer = if (!site) null else MockWebServer().apply {
        dispatcher = this@HostStandIn.dispatcher
        useHttps(tls().socketFactory, false)
        start(InetAddress.getLoopbackAddress(), 443)
    }

    /** The LAN address and port to pair with. */
    val host: String get() = lanServer.hostName
    val port: Int get() = lanServer.port

    private inner class Link : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = Json.parseToJsonElement(text).jsonObject
            val hello = o["hello"]?.jsonObject ?: return run { commands += text }
            val ok = !offline && hello["code"]?.jsonPrimitive?.content == code
            if (ok) phone = webSocket
            webSocket.send(buildJsonObject {
                put("ok", ok)
                if (!ok) put("error", if (offline) "host offline" else "wrong code")
                else put("host", buildJsonObject {
                    put("call", call); put("name", "Station $call"); put("grid", grid); put("plus", false)
                    put("lan", JsonArray(lan.map { JsonPrimitive(it) }))
                })
            }.toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            frames += bytes
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
    }

    /** Sends one event frame, `{"ev": ev, "data": data}`, with data as JSON text. */
    fun event(ev: String, data: String) {
        phone?.send("{\"ev\":\"$ev\",\"data\":$data}")
    }

    /** Sends a raw text frame. */
    fun text(frame: String) {
        phone?.send(frame)
    }

    /** Sends a binary audio frame: a 4-byte little-endian rate, then 16-bit PCM. */
    fun audio(rate: Int, pcm: ByteArray) {
        val head = ByteArray(4) { (rate shr (8 * it)).toByte() }
        phone?.send(ByteString.of(*(head + pcm)))
    }

    val paired: Boolean get() = phone != null

    /** Closes the link cleanly, as the station program does when it shuts down. */
    fun hangUp() { phone?.close(1000, "bye") }

    override fun close() {
        lanServer.shutdown()
        siteServer?.shutdown()
    }

    private fun tls(): SSLContext {
        val ks = KeyStore.getInstance("PKCS12")
        File("target/stub-key.p12").inputStream().use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "changeit".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}
