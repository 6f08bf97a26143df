/*
 * Checks what the app does at start and across its lifecycle. An unpaired start shows the pair
 * screen, a paired start shows the tabs and connects over LAN, and standalone starts with no link
 * and a ticking clock. Stopping drops the link and the websocket, and starting brings back both
 * the link and the heartbeat. Crash reports are kept on disk until the host accepts one.
 */
package com.obmedor.remote

import com.obmedor.remote.stubs.HostStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, the top line, lifecycle and heartbeat, and crash reports. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    /**
     * The labels of the bottom tabs.
     */
    private val tabs = listOf("Log", "Map", "RX", "Waterfall", "Settings")

    @Test
    fun unpairedShowsThePairScreen() {
        Ui.launch()
        Ui.idle()
        assertTrue(Ui.shows("Pair with your station"))
        // The pair screen shows none of the tabs, so "Settings" must be missing.
        assertFalse(Ui.shows("Settings"))
    }

    @Test
    fun pairedShowsTheTabsAndConnects() = HostStandIn("ABCD-1234").use { host ->
        Ui.launchPaired(host)
        assertTrue(tabs.all { Ui.shows(it) })
        Ui.waitFor("the LAN status line") { Ui.shows("Connected over LAN") }
    }

    @Test
    fun standaloneShowsTheTabsWithTheOwnReceiver() {
        Ui.launchStandalone("DL1ABC")
        assertTrue(tabs.all { Ui.shows(it) })
        // Standalone opens no link to a host.
        assertEquals(Link.NONE, App.instance.remote.link.value)
        // Top line: own call as the title, the listen-only line and a ticking UTC clock.
        assertTrue(Ui.shows("DL1ABC") && Ui.shows("Listen only"))
        val clock = Regex("\\d\\d:\\d\\d:\\d\\d")
        // The first matching text is taken as the clock, and a change in it proves that it ticks.
        Ui.waitFor("the clock") { Ui.texts().any { clock.matches(it) } }
        val first = Ui.texts().first { clock.matches(it) }
        Ui.waitFor("a tick") { Ui.texts().first { clock.matches(it) } != first }
    }

    @Test
    fun stopAndStartDropAndRestoreTheLinkAndTheHeartbeat() = HostStandIn("ABCD-1234").use { host ->
        val app = Ui.launchPaired(host)
        // The heartbeat is a report to the online path whose body contains "paired" in quotes.
        Ui.waitFor("a heartbeat") { host.reports.any { it.first == "/api/v1/phone/online" && "\"paired\"" in it.second } }
        app.pause().stop()
        assertEquals(Link.NONE, App.instance.remote.link.value)
        // Stopping drops the websocket as well as the link state.
        assertNull(App.instance.remote.ws)
        // Counted after the stop, so any beat after the restart raises the count.
        val beats = host.reports.count { it.first == "/api/v1/phone/online" }
        app.start()
        Ui.waitFor("the link again") { App.instance.remote.link.value == Link.LAN }
        Ui.waitFor("a new heartbeat") { host.reports.count { it.first == "/api/v1/phone/online" } > beats }
    }

    @Test
    fun aCrashIsKeptUntilTheServerTakesIt() = HostStandIn("ABCD-1234").use { host ->
        val app = App.instance
        var passedOn: Throwable? = null
        // Installed before onCreate, so the app's own handler wraps this one and must pass the
        // exception on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        app.onCreate() // the handler chain now ends in the recorder above
        val boom = IllegalStateException("boom")
        // Calls the chained handler directly, as the runtime would for an uncaught exception.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        assertEquals(boom, passedOn)
        val file = App.crashFile(app)
        assertTrue(file.readText().contains("IllegalStateException: boom"))

        // With 503 the host records the report but refuses it, so the crash file must stay.
        host.reportStatus = 503
        Report.sendPending(app)
        Ui.waitFor("the refused report") { host.reports.any { "reason: crash" in it.second } }
        // Leaves time for any deletion so that file.exists() is checked after it.
        Thread.sleep(200)
        assertTrue(file.exists())

        host.reportStatus = 200
        // A second onCreate sends the pending crash again, and this time the 200 answer removes
        // the file.
        app.onCreate() // the next start
        Ui.waitFor("the crash file to go") { !file.exists() }
        // Two reports: the one refused with 503 and the one accepted with 200.
        assertEquals(2, host.reports.count { "reason: crash" in it.second && "boom" in it.second })
    }
}
