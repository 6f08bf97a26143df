package com.obmedor.remote

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Only the surface colours from here to BorderStrong step lighter to show depth; Hover and border
 * are not wired into the scheme.
 */
val bg = Color(0xFF15171B)        // base canvas
val panel = Color(0xFF1C1F24)     // raised card
val elev = Color(0xFF23272E)      // elevated row / chip bg
val Hover = Color(0xFF2A2F37)     // hover / pressed
val border = Color(0xFF2D323A)    // default hairline
val BorderStrong = Color(0xFF3A404A)
val ink = Color(0xFFE4E6EA)       // primary text
val dim = Color(0xFF9AA1AB)       // secondary text
val faint = Color(0xFF6B7280)     // tertiary text
val amber = Color(0xFFE9A23B)     // accent
/**
 * Alpha byte 0x2E is 46 of 255, about 18%, over the same colour as amber.
 */
val amberDim = Color(0x2EE9A23B)  // amber tint (18%)
val green = Color(0xFF5FC77A)     // connected / ok
val red = Color(0xFFE5636D)       // disconnected / error
val Blue = Color(0xFF5AA9E6)      // info / map
/**
 * onAmber is dark because amber is the primary fill and needs dark text for contrast.
 */
val onAmber = Color(0xFF1A1407)   // text on amber buttons

// ── Fonts ──────────────────────────────────────────────────────────────────
val Inter = FontFamily(Font(R.font.inter))
/**
 * Only these three weights are bundled; a SemiBold request resolves to the nearest of them.
 */
val mono = FontFamily(
    Font(R.font.jetbrains_mono, FontWeight.Normal),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** Dark Material theme built from the palette and fonts above. */
@Composable
fun ObmeDorTheme(content: @Composable () -> Unit) {
    // Scheme roles not set here keep darkColorScheme defaults, so they will not match this
    // palette.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = amber,
            onPrimary = onAmber,
            secondary = Blue,
            background = bg,
            onBackground = ink,
            surface = panel,
            onSurface = ink,
            surfaceVariant = elev,
            onSurfaceVariant = dim,
            error = red,
            outline = BorderStrong,
        ),
        typography = Typography(
            titleLarge = TextStyle(color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Inter),
            titleMedium = TextStyle(color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter),
            bodyLarge = TextStyle(color = ink, fontSize = 15.sp, fontFamily = Inter),
            bodyMedium = TextStyle(color = ink, fontSize = 13.sp, fontFamily = Inter),
            bodySmall = TextStyle(color = dim, fontSize = 11.sp, fontFamily = Inter),
            labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = Inter),
            labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Inter),
            labelSmall = TextStyle(color = dim, fontSize = 10.sp, fontWeight = FontWeight.Medium, fontFamily = Inter),
        ),
        content = content,
    )
}
