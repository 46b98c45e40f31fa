/*
 * Picks light or dark colours from the system night mode and hands them to composable content in
 * two forms: the app's own QuavoViaTokens through LocalTokens, and a Material colour scheme built
 * from the same tokens. Any content that reads LocalTokens.current must sit inside QuavoViaTheme,
 * because the local has no usable default. Only bg and accent are read from colour resources;
 * every other slot is a literal colour.
 */
package me.quavovia.app.ui.theme

import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import me.quavovia.app.R

/**
 * The colours every screen draws with. bg and accent come from colors.xml, the rest are fixed per
 * light and dark theme.
 */
data class QuavoViaTokens(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val border: Color,
    val text: Color,
    val textMuted: Color,
    val accent: Color,
)

/**
 * A static local, so reading it outside QuavoViaTheme runs the default factory, which throws
 * IllegalStateException through error(). A new provided value recomposes the whole subtree under
 * the provider, not just the readers.
 */
val LocalTokens = staticCompositionLocalOf<QuavoViaTokens> { error("QuavoViaTheme is not applied") }

/** Light or dark follows the system's night mode. */
@Composable
fun QuavoViaTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // The mask keeps only the night bits. Only UI_MODE_NIGHT_YES counts as dark, so NIGHT_NO and
    // NIGHT_UNDEFINED both give the light set.
    val dark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    val tokens = if (dark) {
        QuavoViaTokens(
            bg = Color(context.getColor(R.color.quavovia_bg_dark)),
            surface = Color(0xFF1B1C20),
            surface2 = Color(0xFF25262B),
            border = Color(0xFF2E3036),
            text = Color(0xFFF2F2F4),
            textMuted = Color(0xFF9A9BA3),
            accent = Color(context.getColor(R.color.quavovia_accent_dark)),
        )
    } else {
        QuavoViaTokens(
            bg = Color(context.getColor(R.color.quavovia_bg_light)),
            surface = Color(0xFFFFFFFF),
            surface2 = Color(0xFFEFEDE7),
            border = Color(0xFFE2DFD6),
            text = Color(0xFF1B1B1F),
            textMuted = Color(0xFF6B6A70),
            accent = Color(context.getColor(R.color.quavovia_accent_light)),
        )
    }
    // The scheme mirrors the tokens: primary is accent, background and surface carry straight
    // over, and text serves as both onBackground and onSurface. Every other slot keeps the
    // Material light or dark default.
    val colors = if (dark) {
        darkColorScheme(primary = tokens.accent, background = tokens.bg, surface = tokens.surface, onBackground = tokens.text, onSurface = tokens.text)
    } else {
        lightColorScheme(primary = tokens.accent, background = tokens.bg, surface = tokens.surface, onBackground = tokens.text, onSurface = tokens.text)
    }
    // Tokens are provided outside MaterialTheme, so content sees both the tokens and the matching
    // MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalTokens provides tokens) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
