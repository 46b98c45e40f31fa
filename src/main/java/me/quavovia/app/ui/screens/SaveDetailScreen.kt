/*
 * Shows one stored save in full and lets the user share it, delete it or open its link.
 * SaveDetailScreen reads the repository's list of saves as Compose state and looks up the entry
 * whose id matches saveId. It then builds a header bar, an optional image, the title, a source
 * pill, the saved date, an optional language toggle, the description and a card that opens the
 * original link. The toggle's state lives in SaveDetailScreen, and TranslationToggle gets the flag
 * and a flip callback. Both the title and the description read that flag to pick which language to
 * show.
 */
package me.quavovia.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import me.quavovia.app.data.Save
import me.quavovia.app.data.SaveSource
import me.quavovia.app.data.SavesRepository
import me.quavovia.app.ui.theme.LocalTokens
import me.quavovia.app.util.shareSave
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SaveDetailScreen(
    saveId: String,
    onBack: () -> Unit,
) {
    val tokens = LocalTokens.current
    val context = LocalContext.current
    // Keyed on context, so SavesRepository.get runs once per context instead of on every
    // recomposition.
    val repository = remember(context) { SavesRepository.get(context) }
    // collectAsState with no initial value reads the current value directly, so saves is never
    // unset. Each new list recomposes the screen.
    val saves by repository.saves.collectAsState()
    // Null when no save has this id, for example after a delete. The null case is handled further
    // down.
    val save = saves.firstOrNull { it.id == saveId }

    // Only translatedTitle counts. A save with a translatedDescription but no translatedTitle is
    // treated as untranslated, so the toggle stays hidden and the original text is shown.
    val hasTranslation = save?.translatedTitle != null
    // The initial value is read only when saveId changes. Later updates to the same save do not
    // reset the user's choice.
    var showTranslated by remember(saveId) { mutableStateOf(hasTranslation) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Zurück", tint = tokens.text)
            }
            // The header falls back from author to site name, then to the fixed label "Save".
            Text(
                text = save?.enrichedAuthor ?: save?.enrichedSite ?: "Save",
                color = tokens.text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = {
                save?.let { shareSave(context, it) }
            }) {
                Icon(Icons.Outlined.Share, contentDescription = "Teilen", tint = tokens.text)
            }
            // Deletes by id first, then shows the toast, then leaves the screen. A tap while save
            // is null does nothing.
            IconButton(onClick = {
                save?.let {
                    repository.deleteSave(it.id)
                    Toast.makeText(context, "Gelöscht", Toast.LENGTH_SHORT).show()
                    onBack()
                }
            }) {
                Icon(Icons.Outlined.Delete, contentDescription = "Löschen")
            }
        }

        // Column is inline, so this return leaves SaveDetailScreen and skips all the detail
        // content below.
        if (save == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text("Nicht gefunden", color = tokens.textMuted, style = MaterialTheme.typography.bodyMedium)
            }
            return
        }

        // From here on, `save` is non-null.
        // Each text prefers the chosen language and falls back to the other one. For example, with
        // the toggle on, a missing translatedTitle still shows enrichedTitle.
        val titleText = if (showTranslated) save.translatedTitle ?: save.enrichedTitle
        else save.enrichedTitle ?: save.translatedTitle
        val descText = if (showTranslated) save.translatedDescription ?: save.enrichedDescription
        else save.enrichedDescription ?: save.translatedDescription

        // The padding comes after verticalScroll, so it applies to the scrolled content, not to
        // the scroll viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // Hero preview image, only shown when one is available.
            if (!save.enrichedImage.isNullOrBlank()) {
                // The image is cropped to a 200dp box with rounded corners. The surface2
                // background fills that box while the image is not drawn.
                val imageRequest = ImageRequest.Builder(context)
                    .data(save.enrichedImage)
                    .crossfade(true)
                    .build()
                AsyncImage(
                    model = imageRequest,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(tokens.surface2),
                    contentScale = ContentScale.Crop,
                )
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Turns a slug into readable text. For example, "machine-learning" becomes "Machine
            // learning": hyphens become spaces and only the first character is uppercased.
            val friendlyTopicTitle = save.topicSlug
                ?.replace('-', ' ')
                ?.replaceFirstChar { it.uppercase() }
            // The title falls back in this order: the chosen-language title, then the readable
            // topic slug, then the raw URL. The heading is therefore never empty.
            Text(
                text = titleText ?: friendlyTopicTitle ?: save.url,
                color = tokens.text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The pill shows the enriched site name if there is one, otherwise the domain of
                // the URL.
                SourcePill(save.source, save.enrichedSite ?: save.urlDomain)
                Spacer(modifier = Modifier.width(10.dp))
                Text(formatDate(save.savedAtMillis), color = tokens.textMuted, style = MaterialTheme.typography.bodySmall)
            }

            // The toggle is only offered when a translation exists and the
            // source language is known and differs from the target language.
            if (hasTranslation && save.sourceLang != null && save.sourceLang != save.translationLang) {
                Spacer(modifier = Modifier.height(16.dp))
                // The labels are the language codes in uppercase, for example "en" becomes "EN".
                // The callback flips the flag, which recomputes titleText and descText.
                TranslationToggle(
                    original = save.sourceLang.uppercase(),
                    translated = (save.translationLang ?: "").uppercase(),
                    showTranslated = showTranslated,
                    onToggle = { showTranslated = !showTranslated },
                )
            }

            // A blank or missing description is skipped entirely, together with its spacing.
            if (!descText.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = descText,
                    color = tokens.text,
                    style = MaterialTheme.typography.bodyLarge,
                    lineHeight = MaterialTheme.typography.bodyLarge.lineHeight,
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // The clip comes before clickable, so the ripple follows the rounded shape. The
            // padding comes last, so the whole card, padding included, is tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(tokens.surface)
                    .border(1.dp, tokens.border, RoundedCornerShape(12.dp))
                    .clickable { openOriginal(context, save) }
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.OpenInBrowser,
                    contentDescription = null,
                    tint = tokens.accent,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Original öffnen", color = tokens.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    // maxLines = 1 stops a long URL from wrapping and making the card taller.
                    Text(
                        text = save.url,
                        color = tokens.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                }
            }

            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}

/**
 * Draws a two-segment switch between the original language and the translation. The state comes
 * from the caller, and each segment calls onToggle only when it is not already the active one.
 * Because onToggle flips the state, this guard makes each segment select its own language instead
 * of flipping it.
 */
@Composable
private fun TranslationToggle(
    original: String,
    translated: String,
    showTranslated: Boolean,
    onToggle: () -> Unit,
) {
    val tokens = LocalTokens.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(tokens.surface2)
            .border(1.dp, tokens.border, RoundedCornerShape(9.dp))
            .padding(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SegmentButton(label = "Original · $original", selected = !showTranslated) {
            if (showTranslated) onToggle()
        }
        SegmentButton(label = translated, selected = showTranslated) {
            if (!showTranslated) onToggle()
        }
    }
}

/**
 * Draws one segment of the switch. The selected segment gets a surface background, bold text and
 * full text colour; the other is transparent and muted. Clicks are turned off on the selected
 * segment, so tapping the active side does nothing.
 */
@Composable
private fun SegmentButton(label: String, selected: Boolean, onClick: () -> Unit) {
    val tokens = LocalTokens.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (selected) tokens.surface else Color.Transparent)
            .clickable(enabled = !selected, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) tokens.text else tokens.textMuted,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A 40dp circular tap target. The clip comes before clickable, so the ripple stays inside the
 * circle.
 */
@Composable
private fun IconButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Draws the host name in white on a rounded background whose colour depends on the save's source.
 * LinkedIn uses a fixed colour, X uses the theme text colour and Web uses the muted text colour.
 */
@Composable
private fun SourcePill(source: SaveSource, host: String) {
    val tokens = LocalTokens.current
    val fgColor = when (source) {
        SaveSource.LinkedIn -> Color(0xFF0A66C2)
        SaveSource.X -> tokens.text
        SaveSource.Web -> tokens.textMuted
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(fgColor)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(host, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Asks the system to open the save's URL in any app that can view it. FLAG_ACTIVITY_NEW_TASK lets
 * startActivity work even when the context is not an Activity. runCatching turns any exception
 * from parsing or starting the activity, such as no app being able to handle the link, into a
 * short toast instead of a crash.
 */
private fun openOriginal(context: Context, save: Save) {
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(save.url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }.onFailure {
        Toast.makeText(context, "Link konnte nicht geöffnet werden", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Formats the timestamp with the full weekday name, the day number without padding, a period, the
 * full month name and a four-digit year, using the device's default locale. A new formatter is
 * created on each call, so no instance is shared between callers.
 */
private fun formatDate(millis: Long): String {
    val formatter = SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault())
    return formatter.format(Date(millis))
}
