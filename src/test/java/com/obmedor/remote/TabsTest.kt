/*
 * Covers the Log, Map, Waterfall and Settings tabs of a paired app, plus the standalone versions
 * of Log and Settings. Data enters as host events: log rows, decodes, heard states and waterfall
 * rows. The tests then read the screen through Ui, or read the MapLibre style sources and camera
 * after getting the map from the MapView. Two private helpers read a GeoJSON source's features and
 * find a view by type.
 */
package com.obmedor.remote

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.obmedor.remote.stubs.HostStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The log, map, waterfall and settings tabs. */
@RunWith(RobolectricTestRunner::class)
class TabsTest : AppTest() {
    private val host = HostStandIn("ABCD-1234")

    @After fun close() = host.close()

    @Test
    fun logListsSearchesAndFocusesTheMap() {
        Ui.launchPaired(host)
        Ui.waitFor("the empty log") { Ui.shows("No QSOs") }
        // The second row has a later qso_date, and its empty grid must not stop it from being
        // listed.
        host.event("log", """[{"qso_date":"20261201","time_on":"1200","call":"F4XYZ","band":"20m","mode":"FT8","country":"France","gridsquare":"JN18"},
            {"qso_date":"20261202","time_on":"0930","call":"JA1AAA","band":"40m","mode":"CW","country":"Japan","gridsquare":""}]""")
        Ui.waitFor("the rows") { Ui.shows("F4XYZ") }
        val texts = Ui.texts()
        // Newest first: the later QSO comes above the earlier one.
        assertTrue(texts.indexOf("JA1AAA") < texts.indexOf("F4XYZ"))
        assertTrue(Ui.shows("20261202 0930"))
        // "cw" matches the mode column, which leaves only the CW contact.
        Ui.type("Search the log", "cw")
        assertTrue(Ui.shows("JA1AAA") && !Ui.shows("F4XYZ"))
        // Ui.type finds the field by its current text, so each call names the previous value.
        Ui.type("cw", "zzz")
        assertTrue(Ui.shows("No QSOs"))
        Ui.type("zzz", "")
        // With the search cleared, both rows are back and a click on a row focuses it.
        Ui.click("F4XYZ")
        assertEquals(Focus("JN18", "F4XYZ", "France"), App.instance.remote.focus.value)
        assertTrue(Ui.shows("Heard squares:") && Ui.shows("F4XYZ · JN18 · France"))
    }

    @Test
    fun logNeedsTheProgramInStandalone() {
        Ui.launchStandalone()
        assertTrue(Ui.shows("The log needs the station program"))
    }

    @Test
    fun mapPaintsDecodesAndFollowsFocus() {
        Ui.launchPaired(host)
        host.event("heard:st", """{"rows":{"F4XYZ":{"st":"cq","qso":"true"}}}""")
        // A decode with a grid becomes a heard square, and one without a grid becomes a dot.
        host.event("rx:decode", """{"call":"F4XYZ","text":"CQ F4XYZ JN18","entity":"France","grid":"JN18","is_cq":true}""")
        host.event("rx:decode", """{"call":"DL2XX","text":"DL1ABC DL2XX -10","entity":"Germany"}""")
        Ui.waitFor("the decodes") { App.instance.remote.decodes.value.size == 2 }
        Ui.click("Map")
        val view = find(Ui.activityRoot(), MapView::class.java)!!
        var map: MapLibreMap? = null
        view.getMapAsync { map = it }
        Ui.waitFor("the map") { map?.style != null && source(map!!, "heard").isNotEmpty() }
        val m = map!!
        val square = source(m, "heard").single()
        assertEquals("F4XYZ", square.getStringProperty("call"))
        assertEquals("cq", square.getStringProperty("st"))
        assertTrue(square.getBooleanProperty("qso"))
        assertEquals("DL2XX", source(m, "dots").single().getStringProperty("call"))
        // Each decode gets a label and a ray, and the own station gets one qth feature.
        assertEquals(2, source(m, "labels").size)
        assertEquals(2, source(m, "rays").size)
        assertEquals(1, source(m, "qth").size)
        assertTrue(Ui.shows("Heard squares: 1") && Ui.shows("JO50"))

        // A tap on the heard square focuses it: outline, country tint, camera.
        val at = m.projection.toScreenLocation(LatLng(48.5, 3.0))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0))
        Ui.waitFor("the focus") { Ui.shows("F4XYZ · JN18 · France") }
        Ui.waitFor("the outline") { source(m, "focus").isNotEmpty() }
        // The country fill layer is filtered to the ISO code of the focused station's entity.
        assertEquals("[\"==\", [\"get\", \"iso\"], \"FR\"]", m.style!!.getLayerAs<FillLayer>("country-hl")!!.filter.toString())
        assertEquals(LatLng(48.5, 3.0), m.cameraPosition.target)
        // Focusing moves the camera to zoom 4.5, and "+" adds one step to reach 5.5.
        assertEquals(4.5, m.cameraPosition.zoom, 0.0)
        Ui.click("+")
        assertEquals(5.5, m.cameraPosition.zoom, 0.0)
        // A ray over the 180° meridian keeps each step short.
        host.event("rx:decode", """{"call":"KH6AB","text":"CQ KH6AB AK22","entity":"Hawaii","grid":"AK22","is_cq":true}""")
        Ui.waitFor("the third ray") { source(m, "rays").size == 3 }
        // No two points next to each other on any ray may be 180° or more apart in longitude.
        for (ray in source(m, "rays")) (ray.geometry() as LineString).coordinates()
            .zipWithNext { a, b -> assertTrue(Math.abs(a.longitude() - b.longitude()) < 180) }
    }

    @Test
    fun waterfallRunsOnlyWhileItsTabShows() {
        Ui.launchPaired(host)
        host.event("rx:status", """{"freq_khz":14074}""")
        Ui.click("Waterfall")
        // Opening the tab must switch on the host's waterfall stream.
        Ui.waitFor("the stream to start") { host.commands.any { it == """{"cmd":"wf","on":true}""" } }
        val bins = Base64.encodeToString(ByteArray(1024) { (it % 200).toByte() }, Base64.NO_WRAP)
        host.event("rx:wf", """{"bins":"$bins","cf_khz":14074,"span_khz":12}""")
        // cf 14074 with span 12 puts the scale ends at 14074 ∓ 6, that is 14068 and 14080 kHz.
        Ui.waitFor("a row") { Ui.shows("14\u2009068") }
        assertTrue(Ui.shows("14\u2009074") && Ui.shows("14\u2009080"))
        val r = App.instance.remote
        // The running average keeps one value per bin, that is 1024.
        assertEquals(1024, r.wfAvg!!.size)
        // Each row's black level is the noise floor lowered by 3.
        assertEquals(r.wfFloor!! - 3f, r.wfRows.single().black, 0f)
        Ui.click("Log")
        // Leaving the tab must switch the stream off, and that must be the last command sent.
        Ui.waitFor("the stream to stop") { host.commands.last() == """{"cmd":"wf","on":false}""" }
    }

    @Test
    fun settingsShowTheLinkSendAReportOpenLinksAndUnpair() {
        val activity = Ui.launchPaired(host).get()
        Ui.click("Settings")
        assertTrue(Ui.shows("DL1ABC") && Ui.shows("Code: ABCD-1234") && Ui.shows("Connected over LAN"))
        // Settings shows the paired host's LAN address and port.
        assertTrue(Ui.shows("LAN: ${host.host}:${host.port}"))
        Ui.click("Send report")
        Ui.waitFor("the report") { Ui.shows("Report sent") }
        // A user report goes to the report path with "reason: user" in its body.
        assertTrue(host.reports.any { it.first == "/api/v1/phone/report" && "reason: user" in it.second })
        Ui.click("Privacy policy")
        // The link must open through an ACTION_VIEW intent with the policy address.
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse("https://relayapp.example/privacy"), open.data)
        Ui.click("Unpair")
        assertTrue(Ui.shows("Pair with your station"))
        // Unpairing clears the stored code and the paired flag and returns to the pair screen.
        assertEquals("", App.instance.prefs.code)
        assertFalse(App.instance.remote.paired)
    }

    @Test
    fun standaloneSettingsLeadBackToPairing() {
        Ui.launchStandalone()
        Ui.click("Settings")
        assertTrue(Ui.shows("Listen-only mode"))
        Ui.click("Pair with a station")
        assertTrue(Ui.shows("Pair with your station"))
        // Leaving listen-only mode for pairing clears the standalone flag.
        assertFalse(App.instance.prefs.standalone)
    }

    /**
     * Returns the source's features, or an empty list when the source holds none yet.
     */
    private fun source(m: MapLibreMap, id: String) = m.style!!.getSourceAs<GeoJsonSource>(id)!!.features?.features().orEmpty()

    /**
     * Depth-first search for the first view of the given type, or null if none is found.
     */
    private fun <T> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }
}
