/*
 * Builds the settings screen as one vertically scrolling column of rounded panels. It reads two
 * shared objects from App.instance: prefs for stored values and remote for live connection state.
 * The link and host flows are collected as Compose state, so the connection panel redraws when
 * they change. The sound switch and the report flag are local state kept across recompositions.
 * Standalone mode swaps the connection details for an explanation with a pairing button; otherwise
 * the unpair button sits at the bottom. Panel and Label give each section its shared frame and
 * heading style.
 */
package com.obmedor.remote

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun SettingsScreen(onUnpair: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = App.instance.prefs
    val remote = App.instance.remote
    // collectAsState turns these flows into state, so each new value they emit recomposes this
    // function.
    val link by remote.link.collectAsState()
    val host by remote.host.collectAsState()
    // The switch value is read from prefs.sound once and then kept by remember across
    // recompositions, so a change to prefs.sound made elsewhere is not picked up while the screen
    // stays in composition.
    var sound by remember { mutableStateOf(prefs.sound) }
    // This starts false each time the screen enters composition and is set only by the report
    // callback, which switches the button label.
    var reportSent by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        Text(stringResource(R.string.tab_settings), color = ink, fontSize = 17.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))

        if (remote.standalone) {
            // Standalone mode: explain the mode and offer a way back to pairing.
            Panel {
                Label(stringResource(R.string.set_link))
                Text(stringResource(R.string.standalone_title), color = ink, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.standalone_text), color = dim, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
                OutlinedButton(onClick = onUnpair, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.standalone_pair))
                }
            }
        } else {
            Panel {
                Label(stringResource(R.string.set_link))
                // An empty host shows a dash instead of a blank line.
                Text(host.ifEmpty { "—" }, color = ink, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold, fontFamily = mono)
                Text(stringResource(R.string.set_code) + ": ${prefs.code}", color = dim,
                    fontSize = 12.sp, fontFamily = mono)
                // The when has no else branch, so it must cover every Link constant to compile;
                // adding a constant to Link needs a new branch here.
                val connLabel = when (link) {
                    Link.LAN -> stringResource(R.string.conn_lan)
                    Link.SITE -> stringResource(R.string.conn_site)
                    Link.CONNECTING -> stringResource(R.string.conn_connecting)
                    Link.NONE -> stringResource(R.string.set_offline)
                }
                // Only LAN and SITE count as connected and get green; CONNECTING and NONE share
                // the dim colour.
                val ok = link == Link.LAN || link == Link.SITE
                Text(connLabel, color = if (ok) green else dim, fontSize = 12.sp)
                // The LAN line appears only when prefs.lan has entries. For example, addresses a
                // and b with port 8000 render as "a, b:8000", with the port appended once after
                // the whole list.
                if (prefs.lan.isNotEmpty())
                    Text(stringResource(R.string.set_lan) + ": " +
                            prefs.lan.joinToString(", ") + ":" + prefs.port,
                        color = faint, fontSize = 11.sp, fontFamily = mono)
            }
        }

        Spacer(Modifier.height(10.dp))
        Panel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.sound), color = ink, fontSize = 14.sp)
                    Text(stringResource(R.string.set_sound_hint), color = dim, fontSize = 11.sp)
                }
                // The handler updates local state for the redraw and then persists the value. It
                // passes remote.audio true only if sound is on and remote.state reports running,
                // so turning the switch off always passes false.
                Switch(sound, onCheckedChange = {
                    sound = it
                    prefs.sound = it
                    remote.audio(it && remote.state.value.running)
                }, colors = SwitchDefaults.colors(checkedThumbColor = onAmber, checkedTrackColor = amber))
            }
        }

        Spacer(Modifier.height(10.dp))
        Panel {
            Label(stringResource(R.string.set_about))
            Text(App.deviceLine(), color = dim, fontSize = 11.sp)
            Spacer(Modifier.height(6.dp))
            // The report text is built at click time from remote.state, the collected link and the
            // number of remote.decodes entries; the trailing lambda given to Report.send sets
            // reportSent.
            OutlinedButton(onClick = {
                Report.send(ctx, "user", "state: ${remote.state.value}\n" +
                        "link: $link\ndecodes: ${remote.decodes.value.size}") { reportSent = true }
            }, modifier = Modifier.fillMaxWidth()) {
                Text(if (reportSent) stringResource(R.string.set_report_sent) else stringResource(R.string.set_report))
            }
            Text(stringResource(R.string.set_report_hint), color = faint, fontSize = 11.sp)
        }

        Spacer(Modifier.height(10.dp))
        Panel {
            Label(stringResource(R.string.about_title))
            // The version is a literal passed as the argument of the about_version string
            // resource.
            Text("ObmeDor " + stringResource(R.string.about_version, "0.1.0-beta"),
                color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.about_text), color = dim, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
            // The link targets switch to the localized base when the default locale language is
            // "ru". The site entry uses its own URL with a trailing slash, while the others append
            // a path to base.
            val ru = Locale.getDefault().language == "ru"
            val base = if (ru) "https://relayapp.example/ru" else "https://relayapp.example"
            val links = listOf(
                R.string.about_site to (if (ru) "https://relayapp.example/ru/" else "https://relayapp.example/"),
                R.string.about_privacy to "$base/privacy",
                R.string.about_terms to "$base/terms",
                R.string.about_support to "$base/support")
            // Each pair maps a string resource label to its URL, drawn as a full-width tappable
            // row.
            for ((res, url) in links) {
                Text(stringResource(res), color = amber, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth()
                        .clickable {
                            // runCatching swallows any exception from startActivity, such as when
                            // no app handles ACTION_VIEW, so a failed tap does nothing.
                            runCatching { ctx.startActivity(Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url))) }
                        }
                        .padding(vertical = 7.dp))
            }
            Text(stringResource(R.string.about_copyright), color = faint, fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp))
        }

        Spacer(Modifier.height(10.dp))
        // The bottom unpair button appears only in paired mode, since standalone mode already
        // shows its pairing button in the first panel.
        if (!remote.standalone) {
            OutlinedButton(onClick = onUnpair, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.unpair))
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * The clip comes before the background so the fill follows the 12dp rounded corners, and the
 * padding comes after it so content sits inside the fill.
 */
@Composable
private fun Panel(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .background(panel).padding(12.dp)) { content() }
}

/**
 * uppercase() uses the invariant locale, so headings convert the same way whatever the device
 * language.
 */
@Composable
private fun Label(text: String) {
    Text(text.uppercase(), color = faint, fontSize = 10.sp, letterSpacing = 1.sp,
        modifier = Modifier.padding(bottom = 4.dp))
}
