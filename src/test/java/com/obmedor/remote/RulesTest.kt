/*
 * Checks the helpers under the screens directly: frame handling in the socket listener,
 * receiver-list parsing, caching and ordering, band coverage, formatters, grid and great-circle
 * geometry, country lookups and FT8 slot cutting. A no-op WebSocket lets the listener be called
 * without a network. App.instance supplies the Remote and the cache directory.
 */
package com.obmedor.remote

import com.obmedor.remote.stubs.ListStandIn
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the screens: frame handling, receiver lists and order, formatters, grids, countries and FT8 slots. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ws = object : WebSocket {
        override fun request() = Request.Builder().url("http://localhost/").build()
        override fun queueSize() = 0L
        override fun send(text: String) = true
        override fun send(bytes: ByteString) = true
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }

    @Test
    fun listenerFrameRules() {
        val r = App.instance.remote
        val result = CompletableDeferred<Boolean>()
        val l = RemoteSocketListener("C", r, Link.LAN, result, "ws://localhost/")
        fun decode(call: String, khz: Double) = l.onMessage(ws, """{"ev":"rx:decode","data":{"call":"$call","dial_khz":$khz}}""")
        r.state.value = RxState(freqKhz = 7074.0)
        // Expected newest first. FAR is 7000 kHz off the tuned 7074 kHz and is dropped. NEAR, 2.5
        // kHz off, is kept. A dial of 0 is kept, and the literal call null becomes empty.
        decode("FAR", 14074.0); decode("NEAR", 7076.5); decode("UNKNOWN", 0.0); decode("null", 7074.0)
        assertEquals(listOf("", "UNKNOWN", "NEAR"), r.decodes.value.map { it.call })
        // With 208 decodes sent and kept, the list is capped at 200, and the newest, K204, sits at
        // the front.
        repeat(205) { decode("K$it", 7074.0) }
        assertEquals(200, r.decodes.value.size)
        assertEquals("K204", r.decodes.value.first().call)

        // A frame whose ok is not a boolean neither completes the pairing result nor marks the
        // remote paired.
        l.onMessage(ws, """{"ok":"maybe"}""")
        assertFalse(result.isCompleted || r.paired)
        l.onMessage(ws, """{"ok":false,"error":"wrong code"}""")
        assertFalse(result.getCompleted())
        l.onMessage(ws, """{"ok":true}""") // a late reply changes nothing the caller saw
        assertFalse(result.getCompleted())
    }

    @Test
    fun kiwiListAndAddresses() {
        // Trailing commas are accepted. The offline, no-ext_api, https and marked-sdr_hw entries
        // are all expected to be left out.
        val list = Kiwi.parseList("""var kiwisdr_com = [
            {"offline":"no","status":"active","ext_api":"1","url":"http://a.example:8073","name":"A","gps":"(52.5, 13.4)","users":"4","users_max":"4","bands":"0-30000000",},
            {"offline":"no","status":"active","ext_api":"1","url":"http://b.example","name":"B","loc":"Paris, France","users":"0","users_max":"4","bands":"0-3",},
            {"offline":"no","status":"active","ext_api":"1","url":"http://proxy.kiwisdr.com/c","name":"C","users":"0","users_max":"4","bands":"0-30000000"},
            {"offline":"yes","status":"active","ext_api":"1","url":"http://d.example","name":"offline"},
            {"offline":"no","status":"active","url":"http://e.example","name":"no ext_api"},
            {"offline":"no","status":"active","ext_api":"1","url":"https://f.example","name":"https"},
            {"offline":"no","status":"active","ext_api":"1","url":"http://g.example","name":"marked","sdr_hw":"KiwiSDR \u23F3"},
        ];""")
        // A, whose users equal users_max, comes last.
        assertEquals(listOf("C", "B", "A"), list.map { it.name })
        assertEquals("http://proxy.kiwisdr.com/c:8073", list[0].url)
        // B's code comes from its loc text and A's from its gps, in differing letter case. C has
        // neither and gets an empty code.
        assertEquals(listOf("", "fr", "DE"), list.map { it.iso })
        assertEquals(52.5, list[2].lat!!, 0.0)
        assertEquals(emptyList<Receiver>(), Kiwi.parseList("no list here"))
        // hostPort keeps an explicit port, falls back to 8073 when scheme and port are missing,
        // and returns null for an empty string.
        assertEquals("a.example" to 8074, Kiwi.hostPort("http://a.example:8074/x"))
        assertEquals("kiwi.example" to 8073, Kiwi.hostPort("kiwi.example"))
        assertNull(Kiwi.hostPort(""))
    }

    @Test
    fun receiverListFallsBackToItsCache() {
        val http = OkHttpClient()
        ListStandIn("""[{"offline":"no","status":"active","ext_api":"1","url":"http://a.example","name":"A"}]""").use {
            assertEquals(listOf("A"), Kiwi.fetchList(http).map { r -> r.name })
        }
        // The first fetch leaves kiwisdr_com.js in the cache directory. Deleting that file removes
        // the fallback, so the third fetch throws.
        assertEquals(listOf("A"), Kiwi.fetchList(http).map { it.name }) // the server is gone: the cached copy
        File(App.instance.cacheDir, "kiwisdr_com.js").delete()
        assertThrows(IOException::class.java) { Kiwi.fetchList(http) }
    }

    @Test
    fun receiverOrderAndCoverage() {
        fun rx(url: String, users: Int, max: Int, lat: Double? = null) = Receiver(url, url, "", "", users, max, "", lat, lat?.let { 0.0 })
        // The expected order puts located receivers with free slots first, by distance from 50° N
        // 0° E. Then comes one without a location, then the proxy, the full one and the one with
        // no slots, even though those last three sit at distance zero.
        val order = DistanceComparator(ProxyLastComparator(FullFirstComparator()), 50.0 to 0.0)
        val sorted = listOf(rx("full", 4, 4, 50.0), rx("zero", 0, 0, 50.0), rx("http://proxy.kiwisdr.com/p", 0, 4, 50.0),
            rx("unknown", 0, 4), rx("far", 0, 4, 10.0), rx("near", 0, 4, 49.0)).sortedWith(order)
        assertEquals(listOf("near", "far", "unknown", "http://proxy.kiwisdr.com/p", "full", "zero"), sorted.map { it.url })

        // Band edges are in Hz and are checked against kHz. A blank list covers everything, both
        // range ends are included, and malformed entries match nothing.
        fun has(bands: String, khz: Double) = receiverHas(Receiver("u", "", "", "", 0, 0, bands), khz)
        assertTrue(has(" ", 14074.0))
        assertTrue(has("7000000-7300000", 7300.0) && has("1-2, 7000000-7300000", 7000.0))
        assertFalse(has("7000000-7300000", 7300.001))
        assertFalse(has("7000000, 1-2-3, x-y", 7000.0))
    }

    @Test
    fun formatters() {
        assertEquals(listOf("20m", "20m", "", "70cm"), listOf(14000.0, 14350.0, 0.0, 432174.0).map { bandOf(it) })
        // Thousands are split by a thin space, trailing zeros are dropped and zero prints as a
        // dash.
        assertEquals(listOf("7\u2009125.5", "14\u2009070", "—", "0.001"), listOf(7125.5, 14070.0, 0.0, 0.001).map { fmtKhz(it) })
        assertEquals("14 097.000", fmtKhz3(14097.0))
        // One weight per character of the formatted text, with 0 for the space and for the decimal
        // point.
        assertArrayEquals(doubleArrayOf(10000.0, 1000.0, 0.0, 100.0, 10.0, 1.0, 0.0, 0.1, 0.01, 0.001), digitWeights("14 097.000"), 1e-12)
        assertArrayEquals(doubleArrayOf(0.0), digitWeights("—"), 0.0)
        assertEquals(listOf("FM", "CW", "RTTY", ""), listOf("nbfm", "cwr", "rtty", "").map { modeName(it) })
    }

    @Test
    fun gridHelpersAndGreatCircle() {
        // Corners 0 and 2 of JO50 span 10–12° E and 50–51° N, a square 2° of longitude by 1° of
        // latitude.
        assertEquals(listOf(10.0, 50.0, 12.0, 51.0), gridPolygon("jo50")!!.coordinates()[0].let {
            listOf(it[0].longitude(), it[0].latitude(), it[2].longitude(), it[2].latitude()) })
        assertNull(gridPolygon("ZZ99"))
        assertEquals(listOf("JO50", "JF96", "AA00"), listOf(gridOf(50.5, 11.0), gridOf(-33.9, 18.4), gridOf(-90.0, -180.0)))
        assertEquals(listOf(50.5 to 11.0, 55.5 to 11.0, 50.0 to 15.0), listOf(gridCenter("JO50"), gridCenter("JO"), gridCenter("")))
        // The line has 33 points, and the last sits exactly on the destination longitude. Equal
        // ends give just two points.
        val line = greatCircle(50.5 to 11.0, 40.5 to -73.0).coordinates()
        assertEquals(33, line.size)
        assertEquals(-73.0, line.last().longitude(), 1e-9)
        assertEquals(2, greatCircle(50.5 to 11.0, 50.5 to 11.0).coordinates().size)
    }

    @Test
    fun countriesAndFlags() {
        val ctx = App.instance
        assertEquals("DE", Countries.iso(ctx, 52.5, 13.4))
        assertEquals("", Countries.iso(ctx, 0.0, -30.0))
        assertEquals(listOf("de", "de", ""), listOf("Germany", "Fed. Rep. of Germany", "Atlantis").map { Flags.iso(it) })
        assertEquals(46.25 to 0.75, countryCentre(ctx, "fr"))
        assertNull(countryCentre(ctx, ""))
        assertTrue(Flags.bitmap(ctx, "de") != null && Flags.bitmap(ctx, "xx") == null)
    }

    @Test
    fun ft8SlotsCutWholeWallClockSlots() {
        val done = CompletableDeferred<Pair<String, List<Ft8.Raw>>>()
        val slots = Ft8Slots { label, raws -> done.complete(label to raws) }
        // 720 000 bytes (2 × 12 000 × 30) start the buffer. After that, 2400 bytes every 100 ms
        // keep it growing with the wall clock until a whole slot is reported.
        slots.push(ByteArray(2 * 12_000 * 30))
        while (!done.isCompleted) { Thread.sleep(100); slots.push(ByteArray(2 * 1_200)) }
        val (label, raws) = done.getCompleted()
        // The label is six digits ending in 00, 15, 30 or 45, so it sits on a 15 s slot edge.
        // All-zero audio yields no raw decodes.
        assertTrue(label.matches(Regex("\\d{4}(00|15|30|45)")))
        assertTrue(raws.isEmpty())
    }
}
