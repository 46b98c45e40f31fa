/*
 * Renders the cancel button's label as a single Text in the theme's muted text colour.
 */
package me.quavovia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import me.quavovia.app.ui.theme.QuavoViaTokens

/**
 * Content of the cancel text button in [PlayerScreen].
 */
internal class CancelLabel(
    private val t: QuavoViaTokens
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        // The label string is fixed, and only its colour comes from the injected tokens.
        Text("Abbrechen", color = t.textMuted)
    }
}
