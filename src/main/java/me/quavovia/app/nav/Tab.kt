/*
 * Lists three tabs, each pairing a display label with an outlined Material icon; entries keep
 * declared order, so ordinals run Library, Player, Settings.
 */
package me.quavovia.app.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    Library("Library", Icons.Outlined.Bookmark),
    Player("Player", Icons.Outlined.Headphones),
    Settings("Settings", Icons.Outlined.Settings),
}
