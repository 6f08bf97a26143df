/*
 * Keeps the app's live state in StateFlows that screens collect. Each user action goes either to
 * the host as one command over a single WebSocket, or to the Kiwi receiver when prefs say
 * standalone. connect tries the saved LAN addresses and then the site relay, giving each TRY_MS to
 * complete a result through RemoteSocketListener. applyStatus, pushWf, playPcm and onPhoneDecodes
 * fold status, waterfall rows, sound and phone decodes into that state, with wfRows and the audio
 * track each guarded by a lock. In standalone mode start and kiwiFailed choose receivers from the
 * fetched list, skipping those recorded in tried.
 */
package com.obmedor.remote

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

/**
 * The link to the host program (LAN first, then the site relay) and, in standalone mode, the
 * phone's own receiver (a KiwiSDR through [Kiwi]). Screens collect the state flows; commands go
 * to the host as one JSON object each, or drive [Kiwi] when standalone.
 */
class Remote(val ctx: Context) {
    data class HeardSt(val st: String, val qso: Boolean, val qsl: Boolean)

    val json = Json
    val kiwi = Kiwi(this)

    /**
     * Starts at NONE. connect moves it to CONNECTING and back to NONE only after every address has
     * failed; disconnect also sets NONE.
     */
    val link = MutableStateFlow(Link.NONE)
    val host = MutableStateFlow("")
    val error = MutableStateFlow("")
    val notice = MutableStateFlow("")
    val myGrid = MutableStateFlow("")
    val focus = MutableStateFlow<Focus?>(null)
    val state = MutableStateFlow(RxState())
    val decodes = MutableStateFlow<List<Decode>>(emptyList())
    val qso = MutableStateFlow(QsoState())
    val plus = MutableStateFlow(false)
    val source = MutableStateFlow(Source())
    /**
     * Null until the first fetch succeeds. start waits for a load while it is null, and a failed
     * fetch leaves it unchanged.
     */
    val receivers = MutableStateFlow<List<Receiver>?>(null)
    val log = MutableStateFlow<List<Qso>>(emptyList())
    val heardSt = MutableStateFlow<Map<String, HeardSt>>(emptyMap())
    val ttlMin = MutableStateFlow(0.0)
    /**
     * Bumped after every pushWf, so collectors learn of new rows without the list itself being
     * copied into the flow.
     */
    val wfTick = MutableStateFlow(0L)

    /**
     * send returns false while this is false; dropSocket clears it together with ws.
     */
    @Volatile var paired = false
    @Volatile var ws: WebSocket? = null
    /**
     * playPcm drops every frame while this is false.
     */
    @Volatile var wantAudio = false
    @Volatile var wantWf = false
    @Volatile var decodeSeq = 0L

    /** Waterfall rows, oldest first; read and written under `synchronized(wfRows)`. */
    val wfRows = ArrayList<WfRow>()
    /** Per-bin running average on the rows' -255..0 scale, and its noise floor (median). */
    var wfAvg: FloatArray? = null
    var wfFloor: Float? = null

    /**
     * A getter, so prefs is looked up from App.instance on every use rather than captured once.
     */
    private val prefs get() = App.instance.prefs
    val standalone: Boolean get() = prefs.standalone
    /** The phone's own receiver is the source while standalone. */
    val own: Boolean get() = standalone

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; all work here runs on the
     * IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Each attempt gets TRY_MS to connect. A read timeout of 0 disables it for the long-lived
     * socket, and the 20 s ping keeps an idle link checked.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(TRY_MS, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private var connecting: Job? = null
    private var beat: Job? = null
    private var track: AudioTrack? = null
    private var trackRate = 0
    /**
     * The recording thread polls this; clearing or replacing it ends that thread's loop.
     */
    @Volatile private var mic: AudioRecord? = null
    /** Receivers that failed since the last Listen or pick. */
    private val tried = HashSet<String>()

    init {
        // In standalone mode the receiver list is fetched as soon as the Remote is built.
        if (standalone) loadReceivers()
    }

    // ---- link to the host ----

    fun connect() {
        val code = prefs.code
        // Without a code nothing happens, and link keeps its value.
        if (code.isEmpty()) return
        // Cancelling the previous attempt keeps two try loops from racing over ws.
        connecting?.cancel()
        connecting = scope.launch {
            dropSocket()
            error.value = ""
            link.value = Link.CONNECTING
            // LAN addresses come first in saved order, then the site relay, so two saved LAN hosts
            // give the order LAN, LAN, SITE.
            val tries = prefs.lan.map { Link.LAN to "ws://$it:${prefs.port}$LAN_PATH" } + (Link.SITE to SITE_URL)
            for ((kind, url) in tries) {
                val result = CompletableDeferred<Boolean>()
                val socket = http.newWebSocket(Request.Builder().url(url).build(),
                    RemoteSocketListener(code, this@Remote, kind, result, url))
                val fine = try {
                    // A silent address yields null after TRY_MS (8 s), and == true counts null and
                    // false alike. With two LAN hosts and the relay, a full failure therefore
                    // takes about 24 s.
                    withTimeoutOrNull(TRY_MS) { awaitFine(result) } == true
                } finally {
                    // In finally, so it also runs on timeout or cancellation. Only a socket that
                    // is now the current ws survives; any other is cancelled.
                    if (ws !== socket) socket.cancel()
                }
                if (fine) return@launch
            }
            // Reached only when every address has failed.
            link.value = Link.NONE
        }
    }

    fun disconnect() {
        connecting?.cancel()
        dropSocket()
        link.value = Link.NONE
    }

    private fun dropSocket() {
        val old = ws
        // ws and paired are cleared before closing, so send refuses at once. 1000 is the WebSocket
        // normal-closure code.
        ws = null; paired = false
        old?.close(1000, "bye")
    }

    fun standaloneMode(on: Boolean) {
        // Kiwi is stopped only when standalone is turned off. Turning it on drops the host link,
        // clears host and plus, and refetches receivers. prefs is written before disconnect, so
        // standalone already reads true.
        if (!on) kiwi.stop()
        prefs.standalone = on
        if (on) {
            disconnect()
            host.value = ""
            plus.value = false
            loadReceivers()
        }
    }

    /** Sends one command to the host; nothing happens while unpaired. */
    fun send(obj: JsonObject): Boolean = paired && ws?.send(obj.toString()) == true

    /**
     * Builds one object with the name under "cmd" plus the body's fields: cmd("audio") { put("on",
     * true) } sends {"cmd":"audio","on":true}.
     */
    private fun cmd(name: String, body: JsonObjectBuilder.() -> Unit = {}) =
        send(buildJsonObject { put("cmd", name); body() })

    // ---- heartbeat ----

    fun beatStart() {
        beat?.cancel()
        beat = scope.launch {
            while (true) {
                // Standalone wins over the link state; a link that is CONNECTING or NONE reports
                // "none".
                val via = if (standalone) "kiwi" else when (link.value) {
                    Link.LAN -> "lan"; Link.SITE -> "site"; else -> "none"
                }
                // The name reported is the own callsign when standalone, otherwise the host name.
                Report.online(ctx, if (standalone) "standalone" else "paired", via, prefs.code,
                    if (standalone) prefs.myCall else host.value)
                // The report goes out before the first wait, so one is sent as soon as the loop
                // starts.
                delay(BEAT_MS)
            }
        }
    }

    fun beatStop() {
        beat?.cancel(); beat = null
    }

    // ---- commands ----

    fun audio(on: Boolean) {
        wantAudio = on
        // Releasing under the same lock as playPcm keeps a write from reaching a released track.
        if (!on) synchronized(this) { track?.release(); track = null; trackRate = 0 }
        cmd("audio") { put("on", on) }
    }

    fun waterfall(on: Boolean) {
        wantWf = on
        if (standalone) kiwi.waterfall(on) else cmd("wf") { put("on", on) }
    }

    fun tune(khz: Double, mode: String?) {
        // An empty mode is treated like no mode, so it is neither sent nor saved.
        val m = mode?.takeIf { it.isNotEmpty() }
        if (!standalone) {
            cmd("tune") { put("khz", khz); if (m != null) put("mode", m) }
            return
        }
        // Standalone tuning is saved, so start and setFt8 can reuse the frequency and mode.
        prefs.lastKhz = khz
        if (m != null) prefs.lastMode = modeName(m)
        kiwi.tune(khz, m?.let { modeName(it) })
    }

    fun setFt8(on: Boolean, mode: String) {
        if (!standalone) {
            cmd("ft8") { put("on", on); put("mode", mode) }
            return
        }
        // FT8 on forces "FT8"; off falls back to the given mode, or to USB when its name is empty.
        // The current frequency is used if it is positive, else the saved one.
        val m = if (on) "FT8" else modeName(mode).ifEmpty { "USB" }
        prefs.lastMode = m
        kiwi.tune(state.value.freqKhz.takeIf { it > 0.0 } ?: prefs.lastKhz, m)
    }

    fun useSource(kind: String) {
        if (standalone) notice.value = ctx.getString(R.string.src_needs_program)
        else cmd("source") { put("kind", kind) }
    }

    fun useOnline(url: String) {
        if (!standalone) {
            cmd("source") { put("kind", "online"); put("url", url) }
            return
        }
        // A fresh pick forgets earlier failures. A URL not in the list gets an empty name.
        tried.clear()
        val r = receivers.value?.firstOrNull { it.url == url }
        listen(url, r?.name ?: "", prefs.lastKhz)
    }

    fun start() {
        if (!standalone) {
            cmd("start")
            return
        }
        tried.clear()
        scope.launch {
            val khz = prefs.lastKhz
            // A remembered receiver is reused without consulting the list.
            if (prefs.lastRxUrl.isNotEmpty()) return@launch listen(prefs.lastRxUrl, prefs.lastRxName, khz)
            // join waits for the fetch. If the fetch fails the list stays null, candidates is
            // empty, and the notice below is shown.
            if (receivers.value == null) loadReceivers().join()
            val first = candidates(khz).firstOrNull()
            if (first == null) notice.value = ctx.getString(R.string.rx_none_for, fmtKhz(khz))
            else listen(first.url, first.name, khz)
        }
    }

    fun stop() {
        if (standalone) kiwi.stop() else cmd("stop")
    }

    fun cq() {
        cmd("cq")
    }

    fun call(d: Decode) {
        cmd("call") { put("call", d.call); put("text", d.text); put("freq", d.hz); put("slot_utc", d.utc) }
    }

    fun halt() {
        cmd("halt")
    }

    // ---- host frames ----

    fun applyStatus(o: JsonObject) {
        // A missing key, a non-primitive value, or the content "null" (which a JSON null also has)
        // yields null and keeps the old field.
        fun str(k: String) = (o[k] as? JsonPrimitive)?.content?.takeIf { it != "null" }
        fun num(k: String) = (o[k] as? JsonPrimitive)?.doubleOrNull
        fun bool(k: String) = (o[k] as? JsonPrimitive)?.booleanOrNull
        // A frame {"freq_khz":14074} therefore changes only freqKhz; update applies the copy
        // atomically.
        state.update { s ->
            s.copy(
                running = bool("running") ?: s.running,
                source = str("source") ?: s.source,
                freqKhz = num("freq_khz") ?: s.freqKhz,
                mode = str("mode") ?: s.mode,
                smeterDb = num("smeter_db") ?: s.smeterDb,
                message = str("message") ?: s.message,
                ft8 = bool("ft8") ?: s.ft8,
                decodesTotal = num("decodes_total")?.toInt() ?: s.decodesTotal,
            )
        }
    }

    fun pushWf(bins: ByteArray, cfKhz: Double, spanKhz: Double) {
        synchronized(wfRows) {
            // The average is reused only while the bin count matches. A new count seeds it with
            // this row's own levels rather than with zeros.
            val avg = wfAvg?.takeIf { it.size == bins.size } ?: FloatArray(bins.size) { level(bins[it]) }
            // Each bin keeps 80 % of its average and adds 20 % of the new level, so an average of
            // -100 and a level of -50 give -90.
            for (i in bins.indices) avg[i] = avg[i] * 0.8f + level(bins[i]) * 0.2f
            // The median is the middle of the sorted averages, taking the upper one for an even
            // count: 1024 bins give index 512.
            val floor = avg.sortedArray()[avg.size / 2]
            wfAvg = avg; wfFloor = floor
            wfRows += WfRow(bins, cfKhz, spanKhz, floor - 3f)
            // Removing from the front keeps only the newest WF_ROWS (400) rows.
            if (wfRows.size > WF_ROWS) wfRows.subList(0, wfRows.size - WF_ROWS).clear()
        }
        // Bumped outside the lock, after the new row is already in the list.
        wfTick.update { it + 1 }
    }

    /**
     * An unsigned byte 0..255 becomes -255..0: 255 gives 0, 200 gives -55 and 0 gives -255.
     */
    private fun level(b: Byte) = (b.toInt() and 0xFF) - 255f

    /** Plays 16-bit little-endian mono PCM from [offset] while sound is wanted. */
    fun playPcm(rate: Int, bytes: ByteArray, offset: Int) {
        if (!wantAudio || rate <= 0) return
        synchronized(this) {
            // A change of rate rebuilds the track. The buffer is at least rate bytes, half a
            // second of 16-bit mono: 12000 Hz gives 12000 bytes, or 6000 samples.
            if (track == null || trackRate != rate) {
                track?.release()
                val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                @Suppress("DEPRECATION")
                track = AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate), AudioTrack.MODE_STREAM).apply { play() }
                trackRate = rate
            }
            // Only the bytes from offset to the end are written.
            track?.write(bytes, offset, bytes.size - offset)
        }
    }

    fun playRaw(rate: Int, pcm: ByteArray) = playPcm(rate, pcm, 0)

    fun clearDecodes() {
        decodes.value = emptyList()
    }

    // ---- microphone to the host ----

    /** Keys the rig on the host and streams the microphone to it. */
    fun voiceStart() {
        // ptt is sent before the mic check, so a repeated call re-sends it but never opens a
        // second recorder.
        cmd("ptt") { put("on", true) }
        if (mic != null) return
        val min = AudioRecord.getMinBufferSize(MIC_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, MIC_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, MIC_RATE))
        } catch (e: SecurityException) {
            // Without microphone permission the constructor throws, and no recording starts.
            Log.w("remote", "mic: ${e.message}"); return
        }
        mic = rec
        rec.startRecording()
        Thread {
            // 40 ms of audio per frame, behind the same 4-byte little-endian rate header the
            // host's audio frames carry.
            val buf = ByteArray(MIC_RATE / 25 * 2 + 4)
            // The rate is written low byte first: 16000 is 0x3E80, giving 0x80, 0x3E, 0, 0. The
            // frame is 16000 / 25 = 640 samples, or 1280 bytes, after those 4.
            for (i in 0..3) buf[i] = (MIC_RATE shr (8 * i)).toByte()
            // An identity check, so voiceStop or a newer recorder ends this loop.
            while (mic === rec) {
                val n = rec.read(buf, 4, buf.size - 4)
                // Sends the header plus only the n bytes just read.
                if (n > 0) ws?.send(buf.toByteString(0, n + 4))
            }
            // The thread owns the recorder, so it stops and releases it once the loop ends.
            rec.stop(); rec.release()
        }.start()
    }

    fun voiceStop() {
        cmd("ptt") { put("on", false) }
        // The thread notices on its next pass, after the read in progress returns.
        mic = null
    }

    // ---- the own receiver (standalone) ----

    private fun loadReceivers() = scope.launch {
        // A failure keeps the previous list, which stays null if none was ever loaded.
        runCatching { Kiwi.fetchList(http) }
            .onSuccess { receivers.value = it }
            .onFailure { Log.w("remote", "receiver list: ${it.message}") }
    }

    /** Receivers that cover [khz]: open before full, direct before proxied, nearest first. */
    private fun candidates(khz: Double): List<Receiver> {
        // Home is the centre of the own callsign's country, else the centre of myGrid.
        val home = countryCentre(ctx, Flags.iso(Cty.entity(prefs.myCall))) ?: gridCenter(myGrid.value)
        return (receivers.value ?: emptyList()).filter { receiverHas(it, khz) }
            .sortedWith(DistanceComparator(ProxyLastComparator(FullFirstComparator()), home))
    }

    private fun listen(url: String, name: String, khz: Double) {
        // Remembered, so start returns to this receiver next time.
        prefs.lastRxUrl = url; prefs.lastRxName = name
        kiwi.start(url, name, khz, prefs.lastMode.ifEmpty { "USB" })
    }

    /** The notice text for a receiver that did not answer. */
    fun noAnswer(name: String) = "$name: no answer"

    /** A receiver refused, is busy or down: say so and move to the next one that covers the
     *  frequency. */
    fun kiwiFailed(why: String) {
        // The failed URL stays in tried until the next start or useOnline, so the search never
        // cycles back to it.
        tried += kiwi.url
        val khz = prefs.lastKhz
        val next = candidates(khz).firstOrNull { it.url !in tried }
        if (next == null) {
            // With nothing left, the notice pairs the reason with the none-for message, and no
            // further receiver is tried.
            notice.value = "$why · " + ctx.getString(R.string.rx_none_for, fmtKhz(khz))
            return
        }
        listen(next.url, next.name, khz)
        notice.value = "$why · " + ctx.getString(R.string.rx_trying_next)
    }

    /** Decodes from the phone's own FT8 decoder, newest first like the host's. */
    fun onPhoneDecodes(utc: String, raws: List<Ft8.Raw>, khz: Double) {
        // One timestamp for the whole batch.
        val now = System.currentTimeMillis()
        val list = raws.map { r ->
            val p = Ft8.parse(r.text)
            // Text that does not parse gives an empty call and grid, and no CQ flag.
            val call = p?.sender ?: ""
            Decode(utc, call, r.text, r.snr, khz, Cty.entity(call), p?.grid ?: "", p?.isCq ?: false,
                ++decodeSeq, r.hz, now, p?.to ?: "", p?.report ?: "", r.dt, Cty.entity(p?.to ?: ""))
        }
        // An empty batch leaves both flows untouched.
        if (list.isEmpty()) return
        // New decodes go in front and the list is capped at 200: 195 old plus 10 new keeps the 10
        // and the newest 190 old.
        decodes.update { (list + it).take(200) }
        // The total counts every decode, including those the cap drops.
        state.update { it.copy(decodesTotal = it.decodesTotal + list.size) }
    }

    companion object {
        /** The site relay, tried after the remembered LAN addresses. */
        const val SITE_URL = "wss://deck-server.example/api/v1/phone/ws"
        const val LAN_PATH = "/phone"
        /**
         * TRY_MS applies to each address in turn, BEAT_MS is five minutes, and MIC_RATE is 16 kHz.
         */
        const val TRY_MS = 8_000L
        const val BEAT_MS = 5 * 60_000L
        const val WF_ROWS = 400
        const val MIC_RATE = 16_000
    }
}
