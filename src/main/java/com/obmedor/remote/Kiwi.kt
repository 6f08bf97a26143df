package com.obmedor.remote

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/** Client for a KiwiSDR receiver over its WebSocket protocol:
 *
 *    - `SND`  one channel: tune it and play the audio and S-meter
 *             that come back.
 *    - `W/F`  the waterfall, opened on a second channel when asked for. */
class Kiwi(private val remote: Remote) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        // No read timeout: the link may stay quiet for a long time.
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private var snd: WebSocket? = null
    private var wf: WebSocket? = null
    /**
     * This is read by the keepalive coroutine on another thread.
     */
    private @Volatile var authed = false

    /** How many `SND` frames have been played; logged every 250. */
    private var sndFrames = 0L
    private @Volatile var wfAuthed = false

    private var keep: Job? = null

    /** Seconds timestamp that names both channels of one session. */
    private var stamp = 0L

    var url = ""
        private set
    var name = ""
        private set
    private var rate = 12000 // until audio_rate= tells us otherwise
    // Set from the receiver's own freq_offset= and max_freq= messages.
    private var offsetKhz = 0.0
    private var maxKhz = 30000.0
    /** Waterfall zoom level sent with `SET zoom=`. */
    private val zoom = 12
    private var khz = 14074.0
    private var modeName = "USB"

    /** True while the sound channel is open. */
    val running: Boolean
        get() = snd != null

    /** Connects as a guest with an empty password. */
    fun start(url: String, name: String, khz: Double, startMode: String) {

        // This closes any previous session and cancels its keepalive before the fields are
        // overwritten.
        stop()
        this.url = url; this.name = name; this.khz = khz; modeName = startMode
        remote.notice.value = ""
        remote.state.update {
            it.copy(running = true, freqKhz = khz, mode = demodOf(startMode),
                    smeterDb = -127.0, message = "connecting",
                    ft8 = startMode == "FT8")
        }
        remote.source.value = Source("online", name, url)

        // fail() runs stop() and clears running, which was set just above.
        val (host, port) = hostPort(url) ?: return fail("bad address $url")
        // One timestamp names both channels.
        stamp = System.currentTimeMillis() / 1000

        snd = http.newWebSocket(
            Request.Builder().url("ws://$host:$port/kiwi/$stamp/SND").build(),
            object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, resp: Response) {
                    ws.send("SET auth t=kiwi p=")
                }

                override fun onMessage(ws: WebSocket, bytes: ByteString) {
                    // Frames shorter than the three-byte tag are dropped before any substring is
                    // taken.
                    if (bytes.size < 3) return
                    when (bytes.substring(0, 3).utf8()) {
                        "MSG" -> onMsg(ws, bytes.substring(3).utf8().trim(), sound = true)
                        "SND" -> if (authed && bytes.size >= 10) {
                            // S-meter in bytes 8-9, then 16-bit samples
                            // from byte 10, byte-swapped for playback.
                            val s = ((bytes[8].toInt() and 0xFF) shl 8) or
                                    (bytes[9].toInt() and 0xFF)
                            // The meter word is tenths of a dB above -127: s=470 gives 47.0 - 127
                            // = -80.0 dB.
                            val smeterDb = s / 10.0 - 127.0
                            // An odd trailing byte is dropped: a 1035-byte frame gives 512
                            // samples.
                            val audio = (bytes.size - 10) / 2
                            val pcm = ByteArray(audio * 2)
                            for (i in 0 until audio) {
                                // Each pair is swapped, so wire bytes 10 and 11 land at pcm[1] and
                                // pcm[0].
                                pcm[i * 2] = bytes[10 + i * 2 + 1]
                                pcm[i * 2 + 1] = bytes[10 + i * 2]
                            }
                            remote.playRaw(rate, pcm)
                            // The FT8 slots take 12 kHz audio only.
                            if (modeName == "FT8" && rate == 12000) slots.push(pcm)
                            sndFrames++
                            if (sndFrames % 250 == 0L) {
                                Log.d("kiwi", "snd frames=$sndFrames rate=$rate " +
                                        "mode=$modeName n=$audio")
                            }
                            remote.state.update {
                                // The state is returned unchanged when nothing moved, so there is
                                // no copy per frame.
                                if (it.message == "receiving" && it.smeterDb == smeterDb) it
                                else it.copy(smeterDb = smeterDb, message = "receiving")
                            }
                        }
                    }
                }

                override fun onFailure(ws: WebSocket, t: Throwable, resp: Response?) {
                    // Callbacks from a socket that stop() or a later start() has replaced are
                    // ignored. stop() nulls snd as it closes, so its own close never comes back
                    // here as a failure.
                    if (snd !== ws) return
                    Log.w("kiwi", "sound: ${t.message}")
                    fail(remote.noAnswer(name.ifEmpty { host }))
                }

                // The receiver's close (kick, timeout, shutdown) is answered, so onClosed follows.
                override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                    ws.close(1000, null)
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    if (snd !== ws) return
                    Log.w("kiwi", "sound closed: $code $reason")
                    fail(remote.noAnswer(name.ifEmpty { host }))
                }
            }
        )

        // `SET keepalive` once a second on each authenticated channel.
        keep?.cancel()
        keep = scope.launch {
            while (true) {
                delay(1_000)
                if (authed) snd?.send("SET keepalive")
                if (wfAuthed) wf?.send("SET keepalive")
            }
        }

        // wantWf survives stop(), so a waterfall asked for earlier opens with every new session.
        if (wantWf) openWf()
    }

    fun stop() {
        keep?.cancel(); keep = null
        authed = false; wfAuthed = false
        snd?.close(1000, "bye"); snd = null
        wf?.close(1000, "bye"); wf = null
        // Shared state is only touched while it shows running and remote.own holds.
        if (remote.state.value.running && remote.own) remote.state.update {
            it.copy(running = false, smeterDb = -127.0, message = "")
        }
    }

    /** Move the receiver; the FT8 slots start over when the frequency or
     *  the mode changes. */
    fun tune(khz: Double, modeName: String?) {

        // A 0.001 kHz (1 Hz) tolerance keeps float noise from resetting the slots.
        if (kotlin.math.abs(khz - this.khz) > 0.001 ||
            (modeName != null && modeName != this.modeName)) slots.reset()
        // While disconnected, only the fields and state change. start() uses them later.
        if (snd == null) {
            this.khz = khz; if (modeName != null) this.modeName = modeName
            remote.state.update {
                it.copy(freqKhz = khz, mode = demodOf(this.modeName),
                        ft8 = this.modeName == "FT8")
            }
            return
        }
        this.khz = khz; if (modeName != null) this.modeName = modeName
        remote.state.update {
            it.copy(freqKhz = khz, mode = demodOf(this.modeName),
                    ft8 = this.modeName == "FT8")
        }
        // Before authentication nothing is sent. The badp=0 handler sends tuneCmd() with these
        // values.
        if (authed) snd?.send(tuneCmd())
        if (wfAuthed) wf?.send(wfCmd())
    }

    private var wantWf = false

    /** The waterfall channel is only opened once something asks for it. */
    fun waterfall(on: Boolean) {

        // wantWf is never cleared here.
        if (on) wantWf = true
        // Without a sound channel, start() opens the waterfall later.
        if (on && snd != null && wf == null) openWf()
        // Turning it off leaves an open channel as it is.
    }

    /** Every socket funnels its MSGs through here. */
    private fun onMsg(ws: WebSocket, msg: String, sound: Boolean) {

        // A message is space-separated key=value tokens, and unknown keys are ignored.
        for (kv in msg.split(' ')) when {
            // For example, "12000.000" rounds to 12000. An unreadable value falls back to 12000.
            kv.startsWith("audio_rate=") ->
                rate = kv.substringAfter('=').toDoubleOrNull()?.let { Math.round(it).toInt() } ?: 12000
            kv.startsWith("freq_offset=") ->
                // The receiver's frequency axis is this far out from
                // what the dial means.
                offsetKhz = kv.substringAfter('=').toDoubleOrNull() ?: 0.0
            // For example, 30000000 becomes 30000.0 kHz. An unreadable value keeps the previous
            // one.
            kv.startsWith("max_freq=") ->
                // Sent in Hz, kept in kHz.
                maxKhz = kv.substringAfter('=').toDoubleOrNull()
                    ?.let { it / 1000.0 } ?: maxKhz
            // Only the first badp=0 on the sound channel counts. authed is set before the
            // commands, so the keepalive loop joins in from here.
            kv == "badp=0" -> if (sound && !authed) {
                // The gate opened: the conversation begins.
                authed = true
                ws.send("SET ident_user=ObmeDor")
                // rate is whatever audio_rate= has set by now, or 12000.
                ws.send("SET AR OK in=$rate out=44100")
                ws.send(tuneCmd())
                ws.send("SET agc=1 hang=0 thresh=-100 slope=6 decay=1000 manGain=50")
                ws.send("SET compression=0")
                ws.send("SET squelch=0 max=0")
                ws.send("SET gen=0 mix=-1")
                ws.send("SET keepalive")
                remote.state.update {
                    it.copy(message = "connected, waiting for sound")
                }
            } else if (!sound && !wfAuthed) {
                // The waterfall channel has its own gate and flag; the sound channel's state does
                // not affect it.
                wfAuthed = true
                ws.send("SET ident_user=ObmeDor")
                ws.send(wfCmd())
                ws.send("SET maxdb=0 mindb=-110")
                ws.send("SET wf_comp=0")
                ws.send("SET interp=13")
                ws.send("SET wf_speed=4")
                ws.send("SET keepalive")
            }
            // This must stay below the badp=0 branch. A repeated badp=0 matches there and does
            // nothing instead of landing here. A refusal on the waterfall channel is ignored.
            kv.startsWith("badp=") -> if (sound) {
                // Any other badp= answer turns us away; it is shown whole.
                fail("$name: refused ($kv): a password, or no free channel")
            }
            kv.startsWith("too_busy=") -> if (sound) fail("$name: busy, all channels taken")
            kv == "down=1" -> if (sound) fail("$name: the receiver is down")
            kv.startsWith("redirect=") -> if (sound) fail("$name: moved (${kv})")
        }
    }

    private fun openWf() {
        val (host, port) = hostPort(url) ?: return
        Log.d("kiwi", "W/F open $host:$port")
        wf = http.newWebSocket(
            Request.Builder().url("ws://$host:$port/kiwi/$stamp/W/F").build(),
            object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, resp: Response) {
                    ws.send("SET auth t=kiwi p=")
                }

                override fun onMessage(ws: WebSocket, bytes: ByteString) {
                    if (bytes.size < 3) return
                    when (bytes.substring(0, 3).utf8()) {
                        "MSG" -> {
                            val msg = bytes.substring(3).utf8().trim()
                            Log.d("kiwi", "W/F msg: ${msg.take(120)}")
                            onMsg(ws, msg, sound = false)
                        }
                        "W/F" -> if (wfAuthed && bytes.size >= 15) {
                            // A 15-byte header, then one byte per bin.
                            val spanKhz = (maxKhz - offsetKhz) / 2.0.pow(zoom.toDouble())
                            val bins = bytes.substring(15).toByteArray()
                            remote.pushWf(bins, khz, spanKhz)
                        }
                    }
                }

                override fun onFailure(ws: WebSocket, t: Throwable, resp: Response?) {
                    Log.w("kiwi", "waterfall: ${t.message}")
                    // Waterfall trouble never stops the sound. Clearing wf lets waterfall(true)
                    // open it again.
                    if (wf === ws) { wf = null; wfAuthed = false }
                }

                override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                    ws.close(1000, null)
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    Log.w("kiwi", "waterfall closed: $code $reason")
                    if (wf === ws) { wf = null; wfAuthed = false }
                }
            }
        )
    }

    /**
     * The frequency is read when decodes arrive, not when the audio was pushed.
     */
    private val slots = Ft8Slots { utc, raws -> remote.onPhoneDecodes(utc, raws, khz) }

    /**
     * running is cleared even when stop() left the state alone.
     */
    private fun fail(why: String) {

        Log.w("kiwi", why)
        stop()
        remote.state.update { it.copy(running = false, message = "") }
        remote.kiwiFailed(why)
    }

    private fun tuneCmd(): String {
        val (dm, lo, hi) = passband(modeName)
        return "SET mod=$dm low_cut=$lo high_cut=$hi " +
                "freq=${"%.3f".format(Locale.US, (khz - offsetKhz).coerceAtLeast(0.0))}"
    }

    private fun wfCmd(): String =
        "SET zoom=$zoom cf=${"%.3f".format(Locale.US, (khz - offsetKhz).coerceAtLeast(0.0))}"

    companion object {

        /** Demodulator and passband edges in Hz for a mode name. */
        fun passband(modeName: String): Triple<String, Int, Int> = when (modeName.uppercase()) {
            "LSB" -> Triple("lsb", -3000, -200)
            "CW" -> Triple("cw", 300, 700)
            "AM" -> Triple("am", -4000, 4000)
            "FM", "NBFM" -> Triple("nbfm", -6000, 6000)
            "FT8", "FT4" -> Triple("usb", 0, 3000)
            else -> Triple("usb", 200, 3000)
        }

        fun demodOf(modeName: String) = passband(modeName).first

        fun hostPort(url: String): Pair<String, Int>? {
            val m = Regex("^(?:https?://)?([^/:\\s]+)(?::(\\d+))?").find(url.trim()) ?: return null
            return m.groupValues[1] to (m.groupValues[2].toIntOrNull() ?: 8073)
        }

        /** The receiver list from rx.linkfanel.net; the last good copy is
         *  kept in the cache directory. */
        @Throws(IOException::class)
        fun fetchList(http: OkHttpClient): List<Receiver> {
            val cache = File(App.instance.cacheDir, "kiwisdr_com.js")
            return try {
                val body = http.newCall(
                    Request.Builder().url("http://rx.linkfanel.net/kiwisdr_com.js").build()
                ).execute().use {
                    // An error page is no list: the cached list is used instead.
                    if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                    it.body?.string().orEmpty()
                }
                // The cache is only overwritten by a list that parsed to entries. A failed write
                // is ignored.
                parseList(body).also { if (it.isNotEmpty()) runCatching { cache.writeText(body) } }
            } catch (e: Exception) {
                // No network: the cached list beats no list.
                runCatching { parseList(cache.readText()) }.getOrDefault(emptyList())
                    .ifEmpty { throw e }
            }
        }

        fun parseList(text: String): List<Receiver> {
            // Only the text from the first '[' to the last ']' is parsed.
            val open = text.indexOf('[')
            val close = text.lastIndexOf(']')
            if (open < 0 || close <= open) return emptyList()
            // JavaScript, not JSON: the file may carry trailing commas.
            val clean = Regex(",\\s*([}\\]])")
                .replace(text.substring(open, close + 1), "$1")
            val array = Json { ignoreUnknownKeys = true; isLenient = true }
                .parseToJsonElement(clean).jsonArray
            val out = mutableListOf<Receiver>()
            for (e in array) {
                val o = e as? JsonObject ?: continue
                // A missing offline or status reads as "", so such entries are skipped.
                if (str(o, "offline") != "no" || str(o, "status") != "active") continue
                // Receivers reporting ext_api as 0 are left out.
                if (int(o, "ext_api") == 0) continue
                var u = str(o, "url")
                if (u.startsWith("https://")) continue // only plain ws:// is spoken here
                // A proxy URL whose last segment has no port gets ":8073" appended.
                if (u.contains("proxy.kiwisdr.com") && !u.substringAfterLast('/').contains(':'))
                    u += ":8073"
                // Entries whose sdr_hw carries these marks are skipped.
                val sdr = str(o, "sdr_hw")
                if ("\u23F3" in sdr || "\uD83D\uDEAB" in sdr) continue

                // Country from the GPS point, else from the place names in "loc".
                val ll = str(o, "gps").trim('(', ')').split(',').map { it.trim().toDoubleOrNull() }
                val lat = ll.getOrNull(0)
                val lon = ll.getOrNull(1)
                var iso = if (lat != null && lon != null) Countries.iso(App.instance, lat, lon) else ""
                if (iso.isEmpty()) {
                    val segs = str(o, "loc").split(',').map { it.trim() }
                    // The last segment is tried first.
                    for (seg in segs.reversed() + segs) {
                        // Short fragments such as state codes are skipped.
                        if (seg.length >= 4) Flags.iso(seg).takeIf { it.isNotEmpty() }?.let { iso = it; break }
                    }
                }

                out += Receiver(
                    url = u, name = str(o, "name"), loc = str(o, "loc"),
                    iso = iso,
                    users = int(o, "users"), usersMax = int(o, "users_max"),
                    bands = str(o, "bands"), lat = lat, lon = lon,
                )
            }
            // Receivers with a free slot first, then those listing more bands.
            return out.sortedWith(
                compareByDescending<Receiver> { it.users < it.usersMax }
                    .thenByDescending { it.bands.length }
            )
        }

        /**
         * Missing or non-primitive values give "". A JSON null gives its content, "null".
         */
        private fun str(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.content ?: ""
        private fun int(o: JsonObject, k: String) = str(o, k).toIntOrNull() ?: 0
    }
}
