/*
 * Builds the main screen: a status line on top, a content area that shows one of five screens for
 * the chosen tab, and a bottom navigation bar. MainTabs keeps the chosen tab as local state. It
 * jumps to the Map whenever the remote's focus becomes non-null, and on every tab change it passes
 * to r.waterfall whether the waterfall tab is chosen. TopLine reads the remote's link, host and
 * error flows and shows a title, a colored connection line and a UTC clock that ticks each second.
 * Both read App.instance.remote, so they show the same shared state.
 */
package com.obmedor.remote

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
fun MainTabs(onUnpair: () -> Unit) {
    // Held with remember, not rememberSaveable, so the tab starts at LOG again each time MainTabs
    // enters composition anew.
    var tab by remember { mutableStateOf(Tab.LOG) }
    val app = App.instance
    val r = app.remote

    // A set focus snaps the view to the Map.
    val focus by r.focus.collectAsState()
    // Keyed on focus, so this runs only when focus changes. Clearing focus to null leaves the
    // current tab as it is.
    LaunchedEffect(focus) { if (focus != null) tab = Tab.MAP }

    // Only run the waterfall stream while its tab is visible.
    LaunchedEffect(tab) { r.waterfall(tab == Tab.WF) }

    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .safeDrawingPadding(),
    ) {
        TopLine()

        // weight(1f) gives this box all the height left after TopLine and the bar, which keeps the
        // bar at the bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Exhaustive over Tab. A new Tab entry needs a branch here and a triple in the bar
            // list below.
            when (tab) {
                Tab.LOG -> LogScreen()
                Tab.MAP -> MapScreen()
                Tab.RX -> RxScreen()
                Tab.WF -> WaterfallScreen()
                Tab.SETTINGS -> SettingsScreen(onUnpair)
            }
        }

        NavigationBar(
            containerColor = panel,
            contentColor = ink,
            tonalElevation = 0.dp,
        ) {
            // The list order sets the left-to-right order of the bar items. Each triple pairs a
            // tab with its icon and the string resource id for its label.
            listOf(
                Triple(Tab.LOG, Icons.Filled.Book, R.string.tab_log),
                Triple(Tab.MAP, Icons.Filled.Map, R.string.tab_map),
                Triple(Tab.RX, Icons.Filled.Radio, R.string.tab_rx),
                Triple(Tab.WF, Icons.Filled.GraphicEq, R.string.tab_wf),
                Triple(Tab.SETTINGS, Icons.Filled.Settings, R.string.tab_settings),
            ).forEach { (t, icon, label) ->
                NavigationBarItem(
                    selected = tab == t,
                    onClick = { tab = t },
                    icon = { Icon(icon, contentDescription = null) },
                    label = { Text(stringResource(label), fontSize = 10.sp, maxLines = 1) },
                    colors =
                        NavigationBarItemDefaults.colors(
                            selectedIconColor = onAmber,
                            selectedTextColor = amber,
                            indicatorColor = amber,
                            unselectedIconColor = dim,
                            unselectedTextColor = dim,
                        ),
                )
            }
        }
    }
}

@Composable
fun TopLine() {
    val r = App.instance.remote
    val link by r.link.collectAsState()
    val host by r.host.collectAsState()
    val error by r.error.collectAsState()

    // ticking UTC clock
    var clock by remember { mutableStateOf("") }
    // Keyed on Unit, so one loop starts when TopLine enters composition and is cancelled when it
    // leaves. Until the first tick, clock is the empty string.
    LaunchedEffect(Unit) {
        // Created inside the coroutine and used only by this loop, so no other code touches the
        // formatter.
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        while (true) {
            clock = fmt.format(Date())
            delay(1000)
        }
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.brand_mark),
            contentDescription = null,
            modifier = Modifier.width(26.dp).height(26.dp),
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            // Host wins whenever it is non-empty. For example, with an empty host, standalone set
            // and an empty myCall, the title falls back to "ObmeDor".
            val title = when {
                host.isNotEmpty() -> host
                // Standalone: lead with the operator's own callsign.
                r.standalone -> App.instance.prefs.myCall.ifEmpty { "ObmeDor" }
                else -> "ObmeDor"
            }
            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Only LAN and SITE get a green status. Standalone mode shows the dimmed standalone
            // line; CONNECTING is dim and NONE shows the link error in red.
            val (text, color) =
                if (r.standalone) stringResource(R.string.standalone_line) to dim
                else
                    when (link) {
                        // The standalone check above comes first, so none of these link states
                        // shows while standalone is set, even LAN or SITE.
                        Link.LAN -> stringResource(R.string.conn_lan) to green
                        Link.SITE -> stringResource(R.string.conn_site) to green
                        Link.CONNECTING -> stringResource(R.string.conn_connecting) to dim
                        Link.NONE -> {
                            // An empty error falls back to the conn_none text. The line then reads
                            // that message, a dot separator and the conn_own_rx text, all in red.
                            val msg = error.ifEmpty { stringResource(R.string.conn_none) }
                            "$msg · ${stringResource(R.string.conn_own_rx)}" to red
                        }
                    }
            Text(text, color = color, fontSize = 11.sp, maxLines = 1)
        }
        // Each tick recomposes only the readers of clock, and the text shows hours, minutes and
        // seconds in UTC with the "UTC" tag after it.
        Text(clock, color = dim, fontSize = 13.sp, fontFamily = mono)
        Spacer(Modifier.width(4.dp))
        Text("UTC", color = faint, fontSize = 10.sp)
    }
}
