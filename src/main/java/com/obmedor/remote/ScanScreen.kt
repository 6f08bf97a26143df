/*
 * Runs the QR pairing step. On first composition it checks the camera permission and asks for it
 * only when it is missing, then opens the scanner with QR-only options and passes the scanned text
 * to onPaired. If the scan is cancelled, or onPaired rejects the text, the screen leaves through
 * onBack. If the camera is refused, the screen stays up with its denial message and the Cancel
 * button. The scan launcher is registered before the permission launcher because the permission
 * callback launches it.
 */
package com.obmedor.remote

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** Asks for the camera, scans the pairing QR code and hands its text to [onPaired]. */
@Composable
fun ScanScreen(onBack: () -> Unit, onPaired: (String) -> Boolean) {
    val ctx = LocalContext.current
    var denied by remember { mutableStateOf(false) }
    // Null contents means the scanner closed without a code, and false from onPaired means the
    // text was refused. When onPaired returns true, nothing here leaves the screen.
    val scan = rememberLauncherForActivityResult(ScanContract()) { res ->
        val text = res.contents
        if (text == null || !onPaired(text)) onBack()
    }
    val options = ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt(stringResource(R.string.pair_scan_hint)).setBeepEnabled(false).setOrientationLocked(false)
    // A refusal is not retried. The screen only switches its text to the denial message, drawn in
    // red.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) scan.launch(options) else denied = true
    }
    // Keyed on Unit, so it runs once each time the screen enters composition. Later
    // recompositions, such as the one after denied flips, do not relaunch the scanner.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            scan.launch(options)
        else camera.launch(Manifest.permission.CAMERA)
    }
    // System back behaves like Cancel.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(bg).safeDrawingPadding().padding(20.dp)) {
        Text(stringResource(if (denied) R.string.pair_camera_denied else R.string.pair_scan_hint),
            color = if (denied) red else dim, fontSize = 14.sp)
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Text(stringResource(R.string.cancel))
        }
    }
}
