/*
 * Renders one saved link as a tappable Compose card: a header with an initials avatar, byline,
 * site, source badge and an optional next-podcast toggle, then the title, description, optional
 * image and a relative timestamp. SaveCard derives every display string from the Save through
 * fallback chains. Its only local state is whether the long-press menu is open.
 * InNextPodcastToggle and SourceTag draw the header badges, and the two helper functions at the
 * end shape text. Callbacks left null hide their controls: with no share or delete callback there
 * is no long-press menu, and with no toggle callback there is no toggle.
 */
package me.quavovia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import me.quavovia.app.data.Save
import me.quavovia.app.data.SaveSource
import me.quavovia.app.ui.theme.LocalTokens

/**
 * One shared formatter, built with the default locale when the file is first loaded. It gives
 * weekday, day number and abbreviated month with no year, and is used only for saves older than a
 * week.
 */
private val DAY_FMT = SimpleDateFormat("EEE, d. MMM", Locale.getDefault())

/**
 * The card never changes Save or podcast state itself. Every action goes back to the caller
 * through the callbacks, and inNextPodcast must come from the caller because the card cannot
 * derive it from the Save.
 */
@Composable
fun SaveCard(
    save: Save,
    inNextPodcast: Boolean = false,
    onClick: () -> Unit = {},
    onToggleNextPodcast: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    val t = LocalTokens.current
    val density = LocalDensity.current
    // Prefer translated text, then enriched metadata, then the raw save fields.
    val title = save.translatedTitle ?: save.enrichedTitle
        ?: save.topicSlug?.replace('-', ' ')?.replaceFirstChar { it.uppercase(Locale.ROOT) }
        ?: save.url
    val description = save.translatedDescription ?: save.enrichedDescription
    // A handle such as "some-handle" becomes "Some Handle". The last step keeps the byline
    // non-blank by falling back to "Saved Link" when the domain is blank.
    val byline = save.enrichedAuthor
        ?: save.authorHandle?.replace('-', ' ')?.titlecaseEachWord()
        ?: save.enrichedSite
        ?: save.urlDomain.ifBlank { "Saved Link" }
    val siteLine = save.enrichedSite ?: save.urlDomain
    // Takes the first character of up to two space-separated words, so "Some Handle" gives "SH".
    // Empty pieces from double spaces are skipped, and a blank enrichedAuthor yields no characters
    // and falls back to "?".
    val initials = byline.split(" ").mapNotNull { it.firstOrNull()?.uppercaseChar() }.take(2).joinToString("").ifBlank { "?" }

    // This only selects the toggle's look. The toggle stays clickable in every state.
    val canAddToNext = save.episodeId != null && !inNextPodcast
    // Remembered per card in composition, so the menu closes if the card leaves composition.
    var menuOpen by remember { mutableStateOf(false) }

    val cardShape = RoundedCornerShape(12.dp)
    // Dashed outline marks a save that is still being enriched.
    val pendingBorder = if (save.pending) {
        // Pixel sizes are computed here from LocalDensity for the draw lambda. cornerPx matches
        // the 12.dp cardShape, so the dashes follow the clipped corners.
        val strokeWidthPx = with(density) { 1.5.dp.toPx() }
        val dashPx = with(density) { 6.dp.toPx() }
        val gapPx = with(density) { 4.dp.toPx() }
        val cornerPx = with(density) { 12.dp.toPx() }
        Modifier.drawBehind {
            drawRoundRect(
                color = t.border,
                cornerRadius = CornerRadius(cornerPx, cornerPx),
                style = Stroke(
                    width = strokeWidthPx,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(dashPx, gapPx),
                    ),
                ),
            )
        }
    } else {
        // A settled save gets a solid 1dp outline in the same colour and shape.
        Modifier.border(1.dp, t.border, cardShape)
    }

    // Modifier order matters here. clip comes before background so the fill is rounded, the border
    // is drawn over the fill, and padding comes last so the whole card, padding included, reacts
    // to clicks. Long-press is attached only when at least one menu item exists.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(t.surface)
            .then(pendingBorder)
            .combinedClickable(
                onClick = onClick,
                onLongClick = if (onShare != null || onDelete != null) ({ menuOpen = true }) else null,
            )
            .padding(horizontal = 14.dp, vertical = 13.dp),
    ) {
        // Overflow menu, opened by long-press on the card.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Each item closes the menu before running its callback, so the menu is already
            // dismissed if the callback removes this card.
            if (onShare != null) {
                DropdownMenuItem(
                    text = { Text("Teilen") },
                    leadingIcon = { Icon(Icons.Filled.Share, null) },
                    onClick = { menuOpen = false; onShare() },
                )
            }
            if (onDelete != null) {
                DropdownMenuItem(
                    text = { Text("Löschen") },
                    leadingIcon = { Icon(Icons.Filled.Delete, null) },
                    onClick = { menuOpen = false; onDelete() },
                )
            }
        }
        // Meta header row: avatar + byline/site + source tag + optional Next Podcast toggle.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(t.accent),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    initials,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Spacer(Modifier.width(10.dp))
            // Weight gives the text column the leftover width, so the avatar, source tag and
            // toggle keep their fixed sizes while the byline ellipsizes.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    byline,
                    color = t.text,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    siteLine,
                    color = t.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
            SourceTag(save.source)
            // The spacer is added together with the toggle, so without a toggle the source tag
            // sits flush at the end.
            if (onToggleNextPodcast != null) {
                Spacer(Modifier.width(6.dp))
                InNextPodcastToggle(
                    inNextPodcast = inNextPodcast,
                    canAddToNext = canAddToNext,
                    onToggle = onToggleNextPodcast,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // The title gets three lines when there is no description and two otherwise. A description
        // equal to the title still limits the title to two lines, even though it is not shown
        // below.
        Text(
            title,
            color = t.text,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (description != null) 2 else 3,
            overflow = TextOverflow.Ellipsis,
        )
        // Skips the description when it only repeats the title, for example when both came from
        // the same enriched text.
        if (description != null && description != title) {
            Spacer(Modifier.height(4.dp))
            Text(
                description,
                color = t.textMuted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The image appears only for a non-null, non-blank URL. Crop fills the fixed 160dp box,
        // and surface2 shows behind it while loading.
        if (!save.enrichedImage.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            val ctx = LocalContext.current
            val imageRequest = ImageRequest.Builder(ctx)
                .data(save.enrichedImage)
                .crossfade(true)
                .build()
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(t.surface2),
                contentScale = ContentScale.Crop,
            )
        }

        Spacer(Modifier.height(8.dp))
        // The timestamp takes the free width, which pushes the pending label to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                formatRelative(save.savedAtMillis),
                color = t.textMuted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            if (save.pending) {
                Text(
                    "Wird angereichert…",
                    color = t.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun InNextPodcastToggle(
    inNextPodcast: Boolean,
    canAddToNext: Boolean,
    onToggle: () -> Unit,
) {
    val t = LocalTokens.current
    // Filled accent with a checkmark when in Next Podcast, a muted ↻ on surface2 when
    // canAddToNext, otherwise a transparent outlined "+".
    val (bg, fg, label) = when {
        inNextPodcast -> Triple(t.accent, Color.White, "✓")
        canAddToNext -> Triple(t.surface2, t.textMuted, "↻")
        else -> Triple(Color.Transparent, t.textMuted, "+")
    }
    // When the save is in the next podcast, the border width is 0 so the filled accent circle has
    // no outline. Clicks always call onToggle, and the caller decides what adding or removing
    // means.
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(bg)
            .border(if (inNextPodcast) 0.dp else 1.dp, t.border, CircleShape)
            .clickable { onToggle() },
        contentAlignment = Alignment.Center,
    ) {
        // The checked state draws the Check icon with fg as its tint. The other two states draw
        // their text label.
        if (inNextPodcast) {
            Icon(
                Icons.Filled.Check,
                contentDescription = "In nächster Folge",
                tint = fg,
                modifier = Modifier.size(14.dp),
            )
        } else {
            Text(label, color = fg, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * A 20dp rounded square with white text. LinkedIn uses a fixed colour, while X and Web use theme
 * text colours as the background.
 */
@Composable
private fun SourceTag(source: SaveSource) {
    val t = LocalTokens.current
    val (bg, label) = when (source) {
        SaveSource.LinkedIn -> Color(0xFF0A66C2) to "in"
        SaveSource.X -> t.text to "𝕏"
        SaveSource.Web -> t.textMuted to "·"
    }
    Box(
        modifier = Modifier
            .size(20.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Capitalises only the first character of each space-separated word, and only if it is lowercase.
 * "some handle" becomes "Some Handle", and the rest of each word is left as is. It uses the
 * default locale, whereas the title fallback uses Locale.ROOT.
 */
private fun String.titlecaseEachWord(): String =
    split(" ").joinToString(" ") { w ->
        w.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }

/**
 * Integer division truncates each unit. For example, 7,199 seconds ago fails the 3,600 check,
 * passes the 86,400 check and gives 7199 / 3600 = 1, so "vor 1 Std". A timestamp in the future
 * makes diffSec negative and shows "Gerade eben". At 604,800 seconds (seven days) or more, the
 * absolute date from DAY_FMT is shown instead.
 */
private fun formatRelative(millis: Long): String {
    val diffSec = (System.currentTimeMillis() - millis) / 1000
    return when {
        diffSec < 60 -> "Gerade eben"
        diffSec < 3_600 -> "vor ${diffSec / 60} Min"
        diffSec < 86_400 -> "vor ${diffSec / 3_600} Std"
        diffSec < 86_400 * 7 -> "vor ${diffSec / 86_400} Tg"
        else -> DAY_FMT.format(Date(millis))
    }
}
