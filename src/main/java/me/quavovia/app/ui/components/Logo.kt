/*
 * Draws the flag-shaped logo mark. The shapes are defined in a fixed 96×120 unit space and scaled
 * to the canvas. The flag is filled with the given colour, then three white rounded bars are drawn
 * over it.
 */
package me.quavovia.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.quavovia.app.ui.theme.LocalTokens

@Composable
fun LogoMark(size: Dp = 96.dp, color: Color = LocalTokens.current.accent) {
    // Width is 0.8 of height, matching the 96:120 design box, so scaleX and scaleY come out equal
    // and the mark isn't stretched.
    Canvas(modifier = Modifier.size(size * 0.8f, size)) {
        val scaleX: Float = this.size.width / 96f
        val scaleY: Float = this.size.height / 120f

        // Flag shape with a notch cut into the bottom edge
        val flagPath = Path().apply {
            moveTo(6f * scaleX, 0f * scaleY)
            lineTo(90f * scaleX, 0f * scaleY)
            lineTo(90f * scaleX, 120f * scaleY)
            // The bottom edge rises to the centre x=48 at y=90, 30 units above the bottom corners,
            // which cuts the notch.
            lineTo(48f * scaleX, 90f * scaleY)
            lineTo(6f * scaleX, 120f * scaleY)
            close()
        }
        drawPath(path = flagPath, color = color)

        // White bars
        listOf(
            Triple(24f, 33f, 48f),
            Triple(24f, 55f, 33f),
            Triple(24f, 77f, 42f)
        ).forEach { (x, y, width) ->
            drawRoundRect(
                color = Color.White,
                topLeft = Offset(x * scaleX, y * scaleY),
                size = Size(width * scaleX, 8.5f * scaleY),
                cornerRadius = CornerRadius(4.25f * scaleX, 4.25f * scaleY)
            )
        }
    }
}
