/*
 * Runs one WebSocket pairing attempt with a host, then turns the host's JSON and binary frames
 * into updates on the shared Remote object. When the socket opens it sends a hello with the
 * pairing code. The first frame holding "ok" settles the handshake and completes the deferred
 * result. If it succeeds, it records this socket in remote.ws and sends the follow-up commands.
 * Later text frames are routed by their "ev" field into Remote's state holders, and binary frames
 * carry PCM audio. Failure or close completes a still-pending result with false, and clears the
 * pairing only when this socket is the current one.
 */
package com.obmedor.remote

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.WebSocketListener

/**
 * One listener serves one connection attempt. result reports whether the handshake succeeded, kind
 * becomes the active link once paired, and url is used only in the failure log.
 */
class RemoteSocketListener(
    private val code: String,
    private val remote: Remote,
    private val kind: Link,
    private val result: CompletableDeferred<Boolean>,
    private val url: String
) : WebSocketListener() {
    override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) {
        // The hello looks like {"hello":{"code":…,"client":…,"v":1}}. The host is expected to
        // answer with a frame that has an "ok" key.
        webSocket.send(
            buildJsonObject {
                put("hello", buildJsonObject {
                    put("code", code)
                    // trim drops the edge space left when either Build field is empty.
                    put("client", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim())
                    put("v", 1)
                })
            }.toString()
        )
    }

    override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
        try {
            // Text that does not parse as a JSON object is dropped quietly, so it never reaches
            // the reporting catch at the end.
            val o = runCatching { remote.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            // Handshake reply: either pairs the session or rejects it.
            // Anything else is an event push.
            if (o.containsKey("ok")) {
                // A missing "ok" value counts as a rejection.
                val ok = o["ok"]?.jsonPrimitive?.boolean ?: false
                if (ok) {
                    // The pairing state is recorded before any follow-up command below goes out
                    // through remote.send.
                    remote.kiwi.stop()
                    remote.paired = true
                    remote.ws = webSocket
                    remote.link.value = kind
                    // The "host" object is optional; without it, plus, host name and grid keep
                    // their earlier values. The saved LAN list is replaced only by a non-empty
                    // array, and any non-primitive elements in it are skipped.
                    o["host"]?.jsonObject?.let { h ->
                        remote.plus.value = h["plus"]?.jsonPrimitive?.boolean ?: false
                        // The label prefers a non-empty "call", then "name", then empty. For
                        // example, call "" with name "Base" gives "Base".
                        remote.host.value = h["call"]?.jsonPrimitive?.content
                            ?.takeIf { it.isNotEmpty() }
                            ?: h["name"]?.jsonPrimitive?.content
                            ?: ""
                        remote.myGrid.value = h["grid"]?.jsonPrimitive?.content ?: ""
                        (h["lan"] as? JsonArray)
                            ?.mapNotNull { (it as? JsonPrimitive)?.content }
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { App.instance.prefs.lan = it }
                    }
                    Report.ping(
                        remote.ctx, "paired", if (kind == Link.LAN) "lan" else "site",
                        code, remote.host.value
                    )
                    // Audio and the waterfall are switched on only if they were wanted before
                    // pairing finished.
                    if (remote.wantAudio) {
                        remote.send(
                            buildJsonObject {
                                put("cmd", "audio")
                                put("on", true)
                            }
                        )
                    }
                    if (remote.wantWf) {
                        remote.send(
                            buildJsonObject {
                                put("cmd", "wf")
                                put("on", true)
                            }
                        )
                    }
                    // A fresh status request goes out on every successful pairing.
                    remote.send(
                        buildJsonObject {
                            put("cmd", "status")
                        }
                    )
                    // Pull the host's QSO log.
                    remote.send(
                        buildJsonObject {
                            put("cmd", "log")
                            // The log request asks for at most 300 entries.
                            put("limit", 300)
                        }
                    )
                } else {
                    // An error text containing "offline" picks the offline message. Any other
                    // rejection, including an empty error, is shown as a wrong code.
                    val err = o["error"]?.jsonPrimitive?.content ?: ""
                    remote.error.value = remote.ctx.getString(
                        if (err.contains("offline")) R.string.conn_host_offline else R.string.conn_wrong_code
                    )
                }
                // The first outcome wins. A second "ok" frame would re-run the pairing steps but
                // cannot change the result already given by this frame, a failure or a close.
                if (!result.isCompleted) result.complete(ok)
                return
            }
            // Frames without an "ev" string are ignored.
            val ev = o["ev"]?.jsonPrimitive?.content ?: return
            val data = o["data"]
            when (ev) {
                "rx:status" -> data?.let { remote.applyStatus(it.jsonObject) }
                "rx:error", "rx:notice" -> {
                    remote.notice.value = data?.jsonPrimitive?.content ?: ""
                }
                "rx:decode" -> {
                    val d = data?.jsonObject ?: return
                    // Both a missing key and a JSON null, whose content is the text "null", become
                    // an empty string.
                    fun sdStr(key: String): String {
                        val s = d[key]?.jsonPrimitive?.content
                        return if (s == null || s == "null") "" else s
                    }
                    // The arguments are positional. snr is read as a double and truncated, so
                    // "-7.6" gives -7. freq defaults to 1500.0 and time_ms to the current time.
                    // decodeSeq is incremented even for a decode the filter below then drops.
                    val decode = Decode(
                        d["slot_utc"]?.jsonPrimitive?.content ?: "",
                        sdStr("call"),
                        d["text"]?.jsonPrimitive?.content ?: "",
                        d["snr"]?.jsonPrimitive?.content
                            ?.toDoubleOrNull()?.toInt() ?: 0,
                        d["dial_khz"]?.jsonPrimitive?.content
                            ?.toDoubleOrNull() ?: 0.0,
                        sdStr("entity"),
                        sdStr("grid"),
                        d["is_cq"]?.jsonPrimitive?.boolean ?: false,
                        ++remote.decodeSeq,
                        d["freq"]?.jsonPrimitive?.content
                            ?.toDoubleOrNull() ?: 1500.0,
                        d["time_ms"]?.jsonPrimitive?.content
                            ?.toDoubleOrNull()?.toLong()
                            ?: System.currentTimeMillis(),
                        sdStr("to"),
                        sdStr("report"),
                        d["dt"]?.jsonPrimitive?.content
                            ?.toDoubleOrNull() ?: 0.0,
                        sdStr("to_entity")
                    )
                    // Skip decodes more than 3 kHz away from the rig's frequency.
                    val mine = remote.state.value.freqKhz
                    // The filter applies only when both frequencies are positive. For example,
                    // 14076.0 against a rig at 14074.0 differs by 2.0 and is kept, while 7074.0
                    // against 14074.0 is dropped.
                    if (decode.khz > 0.0 && mine > 0.0 &&
                        Math.abs(decode.khz - mine) > 3.0
                    ) return
                    // Newest decodes go first, and the list is capped at 200 entries.
                    remote.decodes.update { (listOf(decode) + it).take(200) }
                }
                "heard:st" -> {
                    val d = data?.jsonObject ?: return
                    // ttl_min is changed only when it parses as a number.
                    d["ttl_min"]?.jsonPrimitive?.content
                        ?.toDoubleOrNull()?.let { remote.ttlMin.value = it }
                    // Rows must be an object keyed by station, and non-object values are skipped.
                    // st defaults to "qsx". qso and qsl are true only when the content is exactly
                    // "true", which matches both JSON true and the string "true".
                    val rows = d["rows"] as? JsonObject ?: return
                    remote.heardSt.value = rows.mapNotNull { (k, v) ->
                        val r = v as? JsonObject ?: return@mapNotNull null
                        k to Remote.HeardSt(
                            st = (r["st"] as? JsonPrimitive)?.content ?: "qsx",
                            qso = (r["qso"] as? JsonPrimitive)?.content == "true",
                            qsl = (r["qsl"] as? JsonPrimitive)?.content == "true"
                        )
                    }.toMap()
                }
                "rig:state" -> data?.let {
                    // Rig state is merged: absent keys keep their previous values, whereas
                    // qso:state replaces the whole QsoState.
                    remote.state.update { s ->
                        val r = it.jsonObject
                        s.copy(
                            rigConnected = r["connected"]?.jsonPrimitive?.boolean
                                ?: s.rigConnected,
                            rigName = r["name"]?.jsonPrimitive?.content ?: s.rigName,
                            ptt = r["ptt"]?.jsonPrimitive?.boolean ?: s.ptt,
                            rigMode = r["mode"]?.jsonPrimitive?.content ?: s.rigMode,
                            rigReceiver = r["receiver"]?.jsonPrimitive?.boolean
                                ?: s.rigReceiver
                        )
                    }
                }
                "qso:state" -> data?.let { qEl ->
                    val q = qEl.jsonObject
                    // This treats missing keys and nulls the same way sdStr does in decodes.
                    fun qstr(k: String): String {
                        val s = (q[k] as? JsonPrimitive)?.content
                        return if (s == "null") "" else s ?: ""
                    }
                    fun qlist(k: String): List<String> =
                        (q[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
                    // The defaults are tx 6, even true, period 15.0 seconds; enabled, logged and
                    // canTx default to false.
                    remote.qso.value = QsoState(
                        dx = qstr("dx"),
                        dxGrid = qstr("dx_grid"),
                        tx = qstr("tx").toIntOrNull() ?: 6,
                        enabled = q["enabled"]?.jsonPrimitive?.boolean ?: false,
                        stage = qstr("stage"),
                        report = qstr("report"),
                        rptRcvd = qstr("rpt_rcvd"),
                        logged = q["logged"]?.jsonPrimitive?.boolean ?: false,
                        canTx = q["can_tx"]?.jsonPrimitive?.boolean ?: false,
                        msgs = qlist("msgs"),
                        log = qlist("log"),
                        even = q["even"]?.jsonPrimitive?.boolean ?: true,
                        period = qstr("period").toDoubleOrNull() ?: 15.0
                    )
                }
                "rx:wf" -> data?.let { wfEl ->
                    val w = wfEl.jsonObject
                    // A missing "bins" value or undecodable Base64 drops the frame. The return
                    // leaves onMessage because let is inline.
                    val b64 = w["bins"]?.jsonPrimitive?.content ?: return
                    val bins = try { android.util.Base64.decode(b64, android.util.Base64.DEFAULT) }
                    catch (e: Throwable) { return }
                    // If the centre or span is missing or not numeric, 0.0 is passed.
                    remote.pushWf(
                        bins,
                        w["cf_khz"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
                        w["span_khz"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
                    )
                }
                "src" -> data?.let { sEl ->
                    val s = sEl.jsonObject
                    // Every Source field becomes an empty string when it is absent or null.
                    fun sstr(k: String): String {
                        val v = (s[k] as? JsonPrimitive)?.content
                        return if (v == "null") "" else v ?: ""
                    }
                    remote.source.value = Source(
                        kind = sstr("kind"),
                        name = sstr("name"),
                        host = sstr("host")
                    )
                }
                "plus" -> remote.plus.value =
                    data?.jsonObject?.get("active")?.jsonPrimitive?.boolean ?: false
                "receivers" -> (data as? JsonArray)?.let { arr ->
                    remote.receivers.value = arr.mapNotNull { el ->
                        val e = el as? JsonObject ?: return@mapNotNull null
                        // Non-object entries are skipped. The user counts must be integer text:
                        // "12" gives 12, but "12.0" falls back to 0.
                        fun estr(k: String): String {
                            val v = (e[k] as? JsonPrimitive)?.content
                            return if (v == "null") "" else v ?: ""
                        }
                        Receiver(
                            url = estr("url"), name = estr("name"), loc = estr("loc"),
                            iso = estr("iso"),
                            users = estr("users").toIntOrNull() ?: 0,
                            usersMax = estr("users_max").toIntOrNull() ?: 0,
                            bands = estr("bands")
                        )
                    }
                }
                "log" -> (data as? JsonArray)?.let { arr ->
                    remote.log.value = arr.mapNotNull { el ->
                        val q = el as? JsonObject ?: return@mapNotNull null
                        // The received array replaces the whole log, and non-object entries are
                        // dropped.
                        fun qstr(k: String): String {
                            val v = (q[k] as? JsonPrimitive)?.content
                            return if (v == "null") "" else v ?: ""
                        }
                        Qso(
                            date = qstr("qso_date"), time = qstr("time_on"),
                            call = qstr("call"), band = qstr("band"), mode = qstr("mode"),
                            rstSent = qstr("rst_sent"), rstRcvd = qstr("rst_rcvd"),
                            name = qstr("name"), country = qstr("country"),
                            grid = qstr("gridsquare")
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception while handling a frame is logged and reported with at most the first
            // 2000 characters of the frame. The listener keeps running afterwards.
            android.util.Log.w("remote", "frame: ${e.message}")
            Report.send(remote.ctx, "bad frame", "$e\n${text.take(2000)}")
        }
    }

    override fun onMessage(webSocket: okhttp3.WebSocket, bytes: okio.ByteString) {
        // Frames shorter than 8 bytes are ignored.
        if (bytes.size < 8) return
        // Little-endian 32-bit header; PCM starts at offset 4.
        val rate = (bytes[0].toInt() and 0xff) or ((bytes[1].toInt() and 0xff) shl 8) or
            ((bytes[2].toInt() and 0xff) shl 16) or ((bytes[3].toInt() and 0xff) shl 24)
        // Bytes 80 BB 00 00 give a rate of 0xBB80 = 48000. The whole array is passed with offset 4
        // so the header is skipped.
        remote.playPcm(rate, bytes.toByteArray(), 4)
    }

    override fun onFailure(webSocket: okhttp3.WebSocket, t: Throwable, response: okhttp3.Response?) {
        // The failure is logged with the target url and the throwable's message.
        android.util.Log.i("remote", "link $url: ${t.message}")
        if (!result.isCompleted) result.complete(false)
        // The check compares identity so that a stale socket failing does not tear down a newer
        // pairing.
        if (remote.ws === webSocket) { remote.paired = false; remote.ws = null; remote.link.value = Link.NONE }
    }

    // The host's close is answered, so onClosed follows.
    override fun onClosing(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
        // 1000 is the normal-closure status code, sent with no reason.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
        // A close before any "ok" frame counts as a failed pairing, and the same identity check
        // protects a newer socket.
        if (!result.isCompleted) result.complete(false)
        if (remote.ws === webSocket) { remote.paired = false; remote.ws = null; remote.link.value = Link.NONE }
    }

}
