/*
 * Shows one episode's script and its source list, fetched from the backend once the user is signed
 * in. EpisodeDetailScreen watches the auth state from AuthRepository. A LaunchedEffect keyed on
 * that state and the episode id loads the detail into local state. The body then switches between
 * a spinner, an error text and a scrollable column. That column shows the title, a summary line,
 * the script split into paragraphs, and one SourceRow per source, while SectionHead styles the two
 * section captions. Tapping a SourceRow hands its URL to another app, and a toast appears if that
 * fails.
 */
package me.quavovia.app.ui.screens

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
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import java.util.Locale
import me.quavovia.app.data.AuthRepository
import me.quavovia.app.data.BackendClient
import me.quavovia.app.data.SaveSource
import me.quavovia.app.ui.theme.LocalTokens

/**
 * Script and sources for a single episode.
 */
@Composable
fun EpisodeDetailScreen(episodeId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the context so the repository lookup is not repeated on every recomposition.
    val repo = remember(context) { AuthRepository.get(context) }
    val authState by repo.state.collectAsState()
    val tokens = LocalTokens.current
    // Both values live only in this composition; detail starts null and loading starts true, so
    // the spinner shows until the first fetch completes.
    var detail by remember { mutableStateOf<BackendClient.EpisodeDetail?>(null) }
    var loading by remember { mutableStateOf(true) }

    // A change to either the auth state or the episode id cancels any running fetch and starts a
    // new one. If the user is not signed in or has no token, the effect returns before touching
    // loading, so the spinner stays up.
    LaunchedEffect(authState, episodeId) {
        val s = authState as? AuthRepository.AuthState.SignedIn ?: return@LaunchedEffect
        val token = s.token ?: return@LaunchedEffect
        loading = true
        // A null result is kept as is and leads to the "could not load" branch below.
        detail = BackendClient.getEpisodeDetail(token, episodeId)
        loading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg),
    ) {
        // ─── Header ───────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clipping to a circle before clickable keeps the touch ripple round and inside the
            // 40dp target.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Zurück", tint = tokens.text)
            }
            Text(
                text = "Skript & Quellen",
                color = tokens.text,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
            )
        }

        when {
            // Loading is tested first, so an earlier detail is hidden behind the spinner while a
            // refetch runs.
            loading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = tokens.accent, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
                }
            }
            detail == null -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Konnte Episode nicht laden", color = tokens.textMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
            else -> {
                // The branch above rules out null. The assertion is still needed because detail is
                // a delegated var, which Kotlin will not smart-cast.
                val d = detail!!
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                ) {
                    // Title from week-label, "Briefing" otherwise
                    Text(
                        text = d.episode.weekLabel ?: "Briefing",
                        color = tokens.text,
                        style = MaterialTheme.typography.displaySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Both values use integer division and round down. For example, 119 seconds
                    // becomes "1 Min" and a 2,500-character script becomes "2k". A script under
                    // 1,000 characters shows "0k".
                    val minutes = d.episode.durationSeconds / 60
                    val langTag = d.episode.targetLang?.uppercase(Locale.ROOT)
                    val charsK = d.scriptText.length / 1000
                    // The language tag is left out when targetLang is null, giving e.g. "12 Min
                    // Audio · 8k Zeichen Skript" instead of "12 Min Audio · EN · 8k Zeichen
                    // Skript".
                    val subline = buildList {
                        add("$minutes Min Audio")
                        if (langTag != null) add(langTag)
                        add("${charsK}k Zeichen Skript")
                    }.joinToString(" · ")
                    Text(
                        text = subline,
                        color = tokens.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp),
                    )

                    Spacer(Modifier.height(20.dp))
                    SectionHead("Skript")
                    // Split the transcript into paragraphs on blank-line breaks.
                    val paragraphs = d.scriptText
                        .split("\n\n")
                        .filter { it.isNotBlank() }
                    // Each piece is trimmed because a run of three or more newlines leaves stray
                    // newlines at the edges; e.g. "a\n\n\nb" splits into "a" and "\nb".
                    paragraphs.forEach { para ->
                        Text(
                            text = para.trim(),
                            color = tokens.text,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(bottom = 12.dp),
                        )
                    }

                    Spacer(Modifier.height(24.dp))
                    // The count is part of the heading even when it is zero, and the empty case
                    // below then explains why.
                    SectionHead("Quellen · ${d.sources.size}")
                    if (d.sources.isEmpty()) {
                        Text(
                            text = "Keine Quellen-Info gespeichert (alte Episode).",
                            color = tokens.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    } else {
                        // A spacer follows every row, including the last, which then sits above
                        // the 40dp bottom spacer.
                        d.sources.forEach { src ->
                            SourceRow(src)
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                    Spacer(Modifier.height(40.dp))
                }
            }
        }
    }
}

/**
 * Uppercases with Locale.ROOT so captions render the same on every device locale instead of
 * following rules like the Turkish dotted i.
 */
@Composable
private fun SectionHead(text: String) {
    val tokens = LocalTokens.current
    Text(
        text = text.uppercase(Locale.ROOT),
        color = tokens.textMuted,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
    )
}

/**
 * Renders one tappable source card: a thumbnail (remote image or tinted glyph), then the title and
 * an optional author/site line, then an open-in-new icon. The whole row is the click target, and
 * it starts an ACTION_VIEW intent for src.url.
 */
@Composable
private fun SourceRow(src: BackendClient.EpisodeSource) {
    val tokens = LocalTokens.current
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(tokens.surface)
            .border(1.dp, tokens.border, RoundedCornerShape(11.dp))
            .clickable {
                // startActivity can throw, e.g. when no installed app handles the URI. runCatching
                // turns any such failure into a short toast instead of a crash.
                // FLAG_ACTIVITY_NEW_TASK lets the start work even when the context is not an
                // Activity.
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(src.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure {
                    Toast.makeText(context, "Konnte Link nicht öffnen", Toast.LENGTH_SHORT).show()
                }
            }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isNullOrBlank treats a whitespace-only image value like a missing one, so the glyph
        // fallback is used rather than a failed load.
        if (!src.image.isNullOrBlank()) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(src.image).crossfade(true).build(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(tokens.surface2),
            )
        } else {
            // Source-specific tinted thumb (no remote image available).
            val (bgColor, glyph) = when (src.source) {
                // This when is used as an expression and has no else, so it must cover every
                // SaveSource case; adding a case will not compile until a branch is added here.
                SaveSource.LinkedIn -> Color(0xFF0A66C2) to "in"
                SaveSource.X -> tokens.text to "𝕏"
                SaveSource.Web -> tokens.accent to "·"
            }
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(bgColor),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph is always white, whatever background its source picks.
                Text(
                    text = glyph,
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all remaining width, which keeps the trailing icon
        // pinned to the right edge even for long titles.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = src.title,
                color = tokens.text,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
            // Null parts are dropped before joining. With both null the string is empty and the
            // line is skipped; with only one present, no separator appears.
            val sub = listOfNotNull(src.author, src.site).joinToString(" · ")
            if (sub.isNotEmpty()) {
                Text(
                    text = sub,
                    color = tokens.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The icon has no content description because it only marks the row as a link; the row
        // itself carries the action.
        Icon(
            Icons.Outlined.OpenInNew,
            contentDescription = null,
            tint = tokens.textMuted,
            modifier = Modifier.size(18.dp),
        )
    }
}
