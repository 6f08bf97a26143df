/*
 * Drives the pairing screen against a local host whose LAN list holds its own address. It covers a
 * typed code, a refused code, an offline host, the QR path with the camera first denied and then
 * granted, and the listen-only callsign dialog. Reconnects go through remote.connect with the code
 * already saved in prefs, and each test ends by closing the host.
 */
package com.obmedor.remote

import com.obmedor.remote.stubs.HostStandIn
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pairing by typed code and by QR code, and listen only. */
@RunWith(RobolectricTestRunner::class)
class PairTest : AppTest() {
    private val host = HostStandIn("ABCD-1234").apply { lan = listOf(host) }

    @After fun close() = host.close()

    @Test
    fun typedCodePairsOverTheSite() {
        Ui.launch()
        // Leading and trailing spaces and lower case are accepted. The stored code is expected
        // trimmed and upper-cased.
        Ui.type("Pairing code", " abcd-1234 ")
        Ui.click("Connect")
        Ui.waitFor("pairing") { Ui.shows("Connected over the site") }
        assertTrue(Ui.shows("DL1ABC"))
        assertEquals("ABCD-1234", App.instance.prefs.code)
        assertEquals(listOf(host.host), App.instance.prefs.lan)
        // After pairing, the phone is expected to ask for status and for a log of up to 300
        // entries, and to report on the ping path.
        Ui.waitFor("status, log and ping") {
            host.commands.any { it.contains("\"status\"") } && host.commands.any { it.contains("\"limit\":300") } &&
                host.reports.any { it.first == "/api/v1/phone/ping" }
        }
        // hangUp closes the link from the host side. connect then pairs again with the saved code,
        // and closing the host must also end in Not connected.
        host.hangUp()
        Ui.waitFor("the host's close") { Ui.shows("Not connected") }
        App.instance.remote.connect()
        Ui.waitFor("pairing again") { Ui.shows("Connected over the site") }
        host.close()
        Ui.waitFor("the dropped link") { Ui.shows("Not connected") }
    }

    @Test
    fun wrongCodeOrOfflineHostShowsTheHostsAnswer() {
        Ui.launch()
        Ui.type("Pairing code", "WXYZ-0000")
        Ui.click("Connect")
        Ui.waitFor("the refusal") { Ui.shows("Wrong pairing code") }
        assertEquals(Link.NONE, App.instance.remote.link.value)
        host.offline = true
        // The code is written to prefs directly because connect pairs with the saved code, not
        // with the text field.
        App.instance.prefs.code = "ABCD-1234"
        App.instance.remote.connect()
        Ui.waitFor("the offline answer") { Ui.shows("The station program is offline") }
    }

    @Test
    fun scanAsksForTheCameraAndHandsTheCodeToPairing() {
        val activity = Ui.launch().get()
        Ui.click("Scan QR code")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        // The denied result is fed back by hand, since Robolectric records the request without
        // answering it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Ui.idle()
        assertTrue(Ui.shows("Camera permission denied"))
        Ui.click("Cancel")
        assertTrue(Ui.shows("Pair with your station"))

        // With the permission granted, the screen skips the request and starts the scanner
        // straight away.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        Ui.click("Scan QR code")
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("Point the camera at the pairing QR code", scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE))
        // The pairing patterns are hidden, so Prefs.parsePairing throws on whatever was read.
        val thrown = assertThrows(IndexOutOfBoundsException::class.java) {
            // receiveResult runs the scan callback on the test thread, so the exception thrown
            // inside pairing surfaces here.
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "ABCD-1234"))
        }
        assertTrue(thrown.stackTrace.any { it.methodName == "parsePairing" })
    }

    @Test
    fun listenOnlyRefusesEveryCallWhileItsPatternIsHidden() {
        Ui.launch()
        Ui.click("Listen only")
        assertTrue(Ui.shows("Listen-only mode uses online receivers. Enter your callsign."))
        Ui.type("Your callsign", "DL1ABC")
        Ui.click("OK")
        // A well-formed callsign is still refused, and standalone mode stays off.
        assertTrue(Ui.shows("Not a valid callsign"))
        assertFalse(App.instance.prefs.standalone)
        Ui.click("Cancel")
        assertTrue(Ui.shows("Pair with your station"))
    }
}
