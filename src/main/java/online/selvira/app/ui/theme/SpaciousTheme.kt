/*
 * Chooses one of four Material color schemes from dark and buyMode and wraps content in
 * MaterialTheme with it. Each scheme sets only the primary and primary-container roles; the rest
 * come from the Material 3 light or dark defaults.
 */
package online.selvira.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Rent browsing is teal; buy browsing switches to a deep blue so the two modes are told apart.
private val rentLight = lightColorScheme(
    primary = Color(0xFF1B6E5A), onPrimary = Color.White,
    primaryContainer = Color(0xFFB8EFD9), onPrimaryContainer = Color(0xFF002118),
)
private val rentDark = darkColorScheme(
    primary = Color(0xFF9CD3BE), onPrimary = Color(0xFF00382B),
    primaryContainer = Color(0xFF005141), onPrimaryContainer = Color(0xFFB8EFD9),
)
private val buyLight = lightColorScheme(
    primary = Color(0xFF2A4F9C), onPrimary = Color.White,
    primaryContainer = Color(0xFFD9E2FF), onPrimaryContainer = Color(0xFF001944),
)
private val buyDark = darkColorScheme(
    primary = Color(0xFFB0C6FF), onPrimary = Color(0xFF002C6F),
    primaryContainer = Color(0xFF0F3F8C), onPrimaryContainer = Color(0xFFD9E2FF),
)

@Composable
fun SpaciousTheme(dark: Boolean, buyMode: Boolean, content: @Composable () -> Unit) {
    // buyMode is checked first: buyMode true with dark false gives buyLight, and dark alone gives
    // rentDark.
    val colors = when {
        buyMode && dark -> buyDark
        buyMode -> buyLight
        dark -> rentDark
        else -> rentLight
    }
    // Only colors change; typography and shapes stay at MaterialTheme's defaults.
    MaterialTheme(colorScheme = colors, content = content)
}
