/*
 * Draws the connect button's text in the accent color, switching to a progress text while the
 * shared validating flag is true.
 */
package me.quavovia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import me.quavovia.app.ui.theme.QuavoViaTokens

/** Label of the connect button; shows progress while the key is being validated. */
class ConnectKeyLabel(private val t: QuavoViaTokens, private val keyValidating: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading keyValidating.value here makes Compose redraw the label whenever the action
        // flips the flag.
        Text(
            if (keyValidating.value) "Validiere\u2026" else "Verbinden",
            color = t.accent,
            fontWeight = FontWeight.SemiBold
        )
    }
}
