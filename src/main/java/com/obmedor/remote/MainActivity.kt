/*
 * Decides which screen the app shows and ties the remote connection to the activity being visible.
 * Pairing data can arrive through a launching or new intent or from a scanned code; each path
 * parses it with Prefs.parsePairing, stores it in App.instance.prefs, turns standalone mode off
 * and calls connect. onStart reconnects and starts the heartbeat, and onStop stops the heartbeat
 * and then stops either the Kiwi receiver or the connection. Root keeps the route as remembered
 * state, which pairedFromLink can force to the main tabs and unpairing sends back to pairing.
 */
package com.obmedor.remote

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    // Set once a pairing link has been adopted; keeps Root on the main route
    // until unpaired.
    private var pairedFromLink by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched from a pairing link? Adopt it right away, overriding any
        // prior pairing. A recreated activity (rotation) adopted it already.
        if (savedInstanceState == null) takeLink(intent)
        setContent { ObmeDorTheme { Root() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeLink(intent)
    }

    /**
     * Returns silently when the intent has no data or the data does not parse as a pairing; an
     * empty lan keeps the stored address, while code and port are always overwritten.
     */
    private fun takeLink(intent: Intent?) {
        val raw = intent?.dataString ?: return
        val p = Prefs.parsePairing(raw) ?: return
        val (code, lan, port) = p
        App.instance.prefs.apply {
            this.code = code
            if (lan.isNotEmpty()) this.lan = lan
            this.port = port
        }
        App.instance.remote.standaloneMode(false)
        // This Compose state write recomposes Root, which then switches to the main route even if
        // the pairing screen was showing.
        pairedFromLink = true
        App.instance.remote.connect()
    }

    override fun onStart() {
        super.onStart()
        // Reconnect while visible when paired and not in standalone mode.
        if (App.instance.prefs.code.isNotEmpty() && !App.instance.remote.standalone)
            App.instance.remote.connect()
        // Heartbeat runs when paired or in standalone mode.
        if (App.instance.prefs.code.isNotEmpty() || App.instance.prefs.standalone)
            App.instance.remote.beatStart()
    }

    override fun onStop() {
        super.onStop()
        // The heartbeat is stopped whichever mode is active, before the mode decides what else to
        // shut down.
        App.instance.remote.beatStop()
        // Standalone stops the Kiwi receiver; otherwise drop the remote connection.
        if (App.instance.remote.standalone) App.instance.remote.kiwi.stop()
        else App.instance.remote.disconnect()
    }

    @Composable
    private fun Root() {
        val p = App.instance.prefs
        // Start on pairing unless already paired or in standalone mode.
        val route = remember { mutableStateOf(if (p.code.isEmpty() && !p.standalone) "pair" else "main") }
        // Runs on every recomposition while the flag is set, so pair and scan cannot stay visible
        // until onUnpair clears it.
        if (pairedFromLink) route.value = "main"
        when (route.value) {
            "pair" -> PairScreen(
                onScan = { route.value = "scan" },
                onManual = {
                    App.instance.remote.standaloneMode(false)
                    route.value = "main"
                    App.instance.remote.connect()
                },
                onStandalone = {
                    p.myCall = it
                    App.instance.remote.standaloneMode(true)
                    route.value = "main"
                },
            )
            "scan" -> ScanScreen(
                onBack = { route.value = "pair" },
                onPaired = { raw ->
                    val pr = Prefs.parsePairing(raw)
                    if (pr != null) {
                        val (code, lan, port) = pr
                        p.apply {
                            // Calling standaloneMode(false) before connect matters, since onStart
                            // only reconnects when not standalone.
                            App.instance.remote.standaloneMode(false)
                            this.code = code
                            if (lan.isNotEmpty()) this.lan = lan
                            this.port = port
                        }
                        route.value = "main"
                        App.instance.remote.connect()
                        // The lambda's result tells ScanScreen whether the scanned text parsed as
                        // a pairing.
                        true
                    } else false
                },
            )
            else -> MainTabs(onUnpair = {
                App.instance.remote.disconnect()
                App.instance.remote.standaloneMode(false)
                p.clear()
                pairedFromLink = false
                route.value = "pair"
            })
        }
    }
}
