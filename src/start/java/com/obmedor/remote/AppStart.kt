/*
 * Runs the whole app under Robolectric against local host, receiver and receiver-list servers,
 * drives it into one of three states and saves a screenshot of each screen. The nested use blocks
 * keep all three servers up until the last screenshot, then close them in reverse order. The text
 * list printed beside each image shows what was on screen without opening the file.
 */
package com.obmedor.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import com.obmedor.remote.stubs.HostStandIn
import com.obmedor.remote.stubs.KiwiStandIn
import com.obmedor.remote.stubs.ListStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host does: MainActivity under Robolectric, with the stand-ins of stubs/
 * running. `-Dstart=unpaired|paired|standalone` picks the state (paired by default). Each screen
 * is printed and drawn to target/start/<state>-<screen>.png.
 *
 *     mvn -q test -Dtest=AppStart -Dstart=standalone
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    /**
     * Any value other than unpaired or standalone falls to the else branch, so the run is paired.
     */
    private val state = System.getProperty("start", "paired")

    /**
     * The list is served in the same var-assignment form that Kiwi.parseList reads, with one entry
     * pointing at the local receiver's url so the standalone path reaches it.
     */
    @Test
    fun start() = HostStandIn("ABCD-1234").use { host ->
        KiwiStandIn().use { kiwi ->
            ListStandIn("var kiwisdr_com = [{\"offline\":\"no\",\"status\":\"active\",\"ext_api\":\"1\",\"url\":\"${kiwi.url}\"," +
                "\"name\":\"Stand-in Kiwi\",\"loc\":\"Berlin, Germany\",\"gps\":\"(52.5, 13.4)\",\"users\":\"0\",\"users_max\":\"4\"," +
                "\"bands\":\"0-30000000\",\"sdr_hw\":\"KiwiSDR\"}];").use {
                when (state) {
                    "unpaired" -> Ui.launch()
                    "standalone" -> { Ui.launchStandalone(); Ui.click("RX"); Ui.click("Listen"); Ui.waitFor("the receiver") { kiwi.soundOpen } }
                    else -> {
                        Ui.launchPaired(host)
                        host.event("rx:status", """{"running":true,"freq_khz":14074,"mode":"usb","ft8":true,"smeter_db":-85}""")
                        host.event("rx:decode", """{"call":"F4XYZ","text":"CQ F4XYZ JN18","snr":-7,"dial_khz":14074,"entity":"France","grid":"JN18","is_cq":true,"slot_utc":"120015"}""")
                        host.event("log", """[{"qso_date":"20261201","time_on":"1200","call":"F4XYZ","band":"20m","mode":"FT8","country":"France","gridsquare":"JN18"}]""")
                        // Frames reach the app asynchronously. Waiting until the log shows up
                        // keeps the screenshots from catching an empty screen.
                        Ui.waitFor("the host's frames") { App.instance.remote.log.value.isNotEmpty() }
                    }
                }
                Ui.idle(500)
                if (state == "unpaired") shot("pair")
                else for (tab in listOf("Log", "Map", "RX", "Waterfall", "Settings")) { Ui.click(tab); Ui.idle(300); shot(tab.lowercase()) }
            }
        }
    }

    private fun shot(name: String) {
        val view = Ui.activityRoot()
        // NATIVE graphics mode is what gives this bitmap real pixels when the view draws into it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/$state-$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $state / $name ($file)\n" + Ui.texts().joinToString(" | "))
    }
}
