package com.obmedor.remote

import com.obmedor.remote.stubs.HostStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairTest {
    private val host = HostStandIn("ABCD-1234").apply { lan = listOf("127.0.0.1") }

    @After fun close() = host.close()

    @Test
    fun typedCodePairsOverTheSite() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.type("Pairing code", " abcd-1234 ")
        Ui.click("Connect")
        Ui.waitFor("pairing") { Ui.shows("Connected over the site") }
        assertTrue(Ui.shows("DL1ABC"))
        assertEquals("ABCD-1234", App.instance.prefs.code)
        assertEquals(listOf("127.0.0.1"), App.instance.prefs.lan)
        Ui.waitFor("status, log and ping") {
            host.commands.any { it.contains("\"status\"") } && host.commands.any { it.contains("\"limit\":300") } &&
                host.reports.any { it.first == "/api/v1/phone/ping" }
        }
    }

    @Test
    fun wrongCodeShowsTheHostsAnswer() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.type("Pairing code", "WXYZ-0000")
        Ui.click("Connect")
        Ui.waitFor("the refusal") { Ui.shows("Wrong pairing code") }
        assertEquals(Link.NONE, App.instance.remote.link.value)
    }
}
