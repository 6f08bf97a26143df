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
 * Only the surface colours from here to BorderStrong step lighter to show depth; Hover and Border
 * are not wired into the scheme.
 */
val Bg = Color(0xFF15171B)        // base canvas
val Panel = Color(0xFF1C1F24)     // raised card
val Elev = Color(0xFF23272E)      // elevated row / chip bg
val Hover = Color(0xFF2A2F37)     // hover / pressed
val Border = Color(0xFF2D323A)    // default hairline
val BorderStrong = Color(0xFF3A404A)
val Ink = Color(0xFFE4E6EA)       // primary text
val Dim = Color(0xFF9AA1AB)       // secondary text
val Faint = Color(0xFF6B7280)     // tertiary text
val Amber = Color(0xFFE9A23B)     // accent
/**
 * Alpha byte 0x2E is 46 of 255, about 18%, over the same amber as Amber.
 */
val AmberDim = Color(0x2EE9A23B)  // amber tint (18%)
val Green = Color(0xFF5FC77A)     // connected / ok
val Red = Color(0xFFE5636D)       // disconnected / error
val Blue = Color(0xFF5AA9E6)      // info / map
/**
 * OnAmber is dark because Amber is the primary fill and needs dark text for contrast.
 */
val OnAmber = Color(0xFF1A1407)   // text on amber buttons

// ── Fonts ──────────────────────────────────────────────────────────────────
val Inter = FontFamily(Font(R.font.inter))
/**
 * Only these three weights are bundled; a SemiBold request resolves to the nearest of them.
 */
val Mono = FontFamily(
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
            primary = Amber,
            onPrimary = OnAmber,
            secondary = Blue,
            background = Bg,
            onBackground = Ink,
            surface = Panel,
            onSurface = Ink,
            surfaceVariant = Elev,
            onSurfaceVariant = Dim,
            error = Red,
            outline = BorderStrong,
        ),
        typography = Typography(
            titleLarge = TextStyle(color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Inter),
            titleMedium = TextStyle(color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter),
            bodyLarge = TextStyle(color = Ink, fontSize = 15.sp, fontFamily = Inter),
            bodyMedium = TextStyle(color = Ink, fontSize = 13.sp, fontFamily = Inter),
            bodySmall = TextStyle(color = Dim, fontSize = 11.sp, fontFamily = Inter),
            labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = Inter),
            labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Inter),
            labelSmall = TextStyle(color = Dim, fontSize = 10.sp, fontWeight = FontWeight.Medium, fontFamily = Inter),
        ),
        content = content,
    )
}
