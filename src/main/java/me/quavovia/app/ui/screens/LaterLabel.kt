/*
 * Draws the postpone button's fixed text in the theme's muted color, set apart from the accent
 * color of the connect label.
 */
package me.quavovia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import me.quavovia.app.ui.theme.QuavoViaTokens

/** Label of the button that postpones connecting. */
class LaterLabel(private val t: QuavoViaTokens) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            "Sp\u00e4ter",
            color = t.textMuted
        )
    }
}
