/*
 * Offers three ways past pairing, each ending in a different callback. A typed code is saved to
 * prefs.code before onManual runs, and the scan button hands straight to onScan. Listen-only opens
 * a dialog that checks a callsign with Prefs.validCall before passing it, trimmed and uppercased,
 * to onStandalone. All state here is local remember state, and s supplies the placeholder, title
 * and button content lambdas.
 */
package com.obmedor.remote

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** First screen while unpaired: a typed code, a QR scan, or listen-only with a callsign. */
@Composable
fun PairScreen(onScan: () -> Unit, onManual: () -> Unit, onStandalone: (String) -> Unit) {
    var code by remember { mutableStateOf("") }
    // True while the callsign dialog is shown; both dismissing and Cancel set it back to false.
    var askCall by remember { mutableStateOf(false) }
    val s = ComposableSingletonsPairScreen
    // The scroll comes after the safe-drawing padding, so all three blocks stay reachable on short
    // screens without running under the system bars.
    Column(
        Modifier.fillMaxSize().background(bg).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.brand_mark), contentDescription = null, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.pair_title), color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.pair_lead), color = dim, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp, bottom = 16.dp))
        Block {
            // The Characters capitalization is only a keyboard hint; the button uppercases the
            // code itself.
            OutlinedTextField(
                code, { code = it }, placeholder = s.codeHintText, singleLine = true,
                textStyle = TextStyle(color = ink, fontSize = 18.sp, fontFamily = mono),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                modifier = Modifier.fillMaxWidth(),
            )
            // The code is trimmed and uppercased, and an empty result does nothing, so the button
            // stays enabled but inert until text is typed. It is stored before onManual because
            // Remote.connect reads prefs.code and returns early when it is empty.
            Button(
                onClick = {
                    val c = code.trim().uppercase()
                    if (c.isNotEmpty()) { App.instance.prefs.code = c; onManual() }
                },
                colors = ButtonDefaults.buttonColors(containerColor = amber, contentColor = onAmber),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp), content = s.connectButtonText,
            )
        }
        Text(stringResource(R.string.pair_or), color = faint, fontSize = 12.sp, modifier = Modifier.padding(vertical = 10.dp))
        Block {
            // Scanning is left wholly to the caller.
            OutlinedButton(onClick = onScan, modifier = Modifier.fillMaxWidth(), content = s.scanButtonText)
            Text(stringResource(R.string.pair_scan_hint), color = dim, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }
        Spacer(Modifier.height(10.dp))
        Block {
            // Only opens the dialog; no mode change happens until a callsign passes the check.
            OutlinedButton(onClick = { askCall = true }, modifier = Modifier.fillMaxWidth(), content = s.listenOnlyButtonText)
            Text(stringResource(R.string.pair_listen_only_hint), color = dim, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }

    // call and bad are remembered inside this branch, so closing the dialog drops them, and
    // reopening starts with an empty field and no error.
    if (askCall) {
        var call by remember { mutableStateOf("") }
        var bad by remember { mutableStateOf(false) }
        // The check runs on the raw field text, while the value handed on is trimmed and
        // uppercased. A failed check sets bad and keeps the dialog open.
        AlertDialog(
            onDismissRequest = { askCall = false },
            confirmButton = {
                TextButton(onClick = {
                    if (Prefs.validCall(call)) { askCall = false; onStandalone(call.trim().uppercase()) } else bad = true
                }, content = s.okButtonText)
            },
            dismissButton = { TextButton(onClick = { askCall = false }, content = s.dimCancelButtonText) },
            title = s.callTitleText,
            text = {
                Column {
                    Text(stringResource(R.string.call_lead), color = dim, fontSize = 13.sp)
                    // Any edit clears bad, so the error line disappears as soon as the user types.
                    OutlinedTextField(
                        call, { call = it; bad = false }, placeholder = s.callHintText, singleLine = true,
                        textStyle = TextStyle(color = ink, fontFamily = mono),
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    if (bad) Text(stringResource(R.string.call_bad), color = red, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                }
            },
            containerColor = elev,
        )
    }
}

/**
 * Shared rounded panel that wraps each of the three choices.
 */
@Composable
private fun Block(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(panel).padding(12.dp)) { content() }
}
