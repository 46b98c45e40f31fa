/*
 * Shows the library of saves. It reads the saves list and an optional queue preview from the
 * repository as Compose state. With no saves it shows an empty screen; otherwise it shows a
 * searchable list of cards. Which cards are in the next episode is never tracked here: it is read
 * back from the preview's selectedIds, and a toggle only sends a manual override to the
 * repository. The search text is local state in the list composable and filters through
 * matchesQuery.
 */
package me.quavovia.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.quavovia.app.R
import me.quavovia.app.data.Save
import me.quavovia.app.data.SavesRepository
import me.quavovia.app.ui.components.LogoMark
import me.quavovia.app.ui.components.SaveCard
import me.quavovia.app.ui.theme.LocalTokens
import me.quavovia.app.util.shareSave

/**
 * Splits the screen so `derivedStateOf` only exists once we know we have
 * content. Empty state is a separate composable.
 */
@Composable
fun LibraryScreen(onCardClick: (String) -> Unit) {
    val ctx = LocalContext.current
    // Keyed on the context, so the repository lookup runs once per context rather than on every
    // recomposition.
    val repo = remember(ctx) { SavesRepository.get(ctx) }
    val saves by repo.saves.collectAsState()
    // The preview is nullable; while it is null, no card counts as selected and totalEligible
    // stays null, which suppresses the sub-header.
    val queue by repo.queuePreview.collectAsState()

    // The early return takes the list composable out of composition, so its search text is dropped
    // whenever the library becomes empty and starts blank when saves appear again.
    if (saves.isEmpty()) {
        LibraryEmptyScreen()
        return
    }

    LibraryListScreen(
        saves = saves,
        selectedIds = queue?.selectedIds ?: emptySet(),
        totalEligible = queue?.totalEligible,
        onCardClick = onCardClick,
        onToggleInNext = { s ->
            repo.setOverride(
                s.id,
                when {
                    // A card cycles through three states. If it has a manual override of either
                    // kind, a tap sends "clear" and hands the choice back to the automatic
                    // selection. Otherwise a card that is currently selected is excluded, and any
                    // other card is included. For example, an auto-selected card goes to "exclude"
                    // on the first tap and back to automatic on the second.
                    s.manualOverride == "include" || s.manualOverride == "exclude" -> "clear"
                    queue?.selectedIds?.contains(s.id) == true -> "exclude"
                    else -> "include"
                },
            )
        },
        onShare = { s -> shareSave(ctx, s) },
        onDelete = { s ->
            repo.deleteSave(s.id)
            Toast.makeText(ctx, "Gelöscht", Toast.LENGTH_SHORT).show()
        },
    )
}

/**
 * Stateless apart from the search text. It gets the full saves list and the selected ids, and
 * reports clicks, toggles, shares and deletes through the callbacks without changing any data
 * itself.
 */
@Composable
private fun LibraryListScreen(
    saves: List<Save>,
    selectedIds: Set<String>,
    totalEligible: Int?,
    onCardClick: (String) -> Unit,
    onToggleInNext: (Save) -> Unit,
    onShare: (Save) -> Unit,
    onDelete: (Save) -> Unit,
) {
    val tokens = LocalTokens.current
    var searchQuery by remember { mutableStateOf("") }

    // Recomputed whenever the list or the query changes. A blank query, including one of only
    // spaces, returns the same list unfiltered.
    val filtered by remember(saves, searchQuery) {
        derivedStateOf {
            if (searchQuery.isBlank()) saves else {
                // Trimmed and lowercased once here. matchesQuery lowercases each field, so the
                // search is a case-insensitive substring match: " Kotlin " becomes "kotlin" and
                // matches a url containing "Kotlin".
                val q = searchQuery.trim().lowercase()
                saves.filter { s -> s.matchesQuery(q) }
            }
        }
    }

    // Header line.
    val selectedCount = selectedIds.size
    // The wording depends on the count: zero reads as an empty inbox, one uses the singular, and
    // any other count is inserted into the plural text.
    val header = when (selectedCount) {
        0 -> "Inbox leer"
        1 -> "1 Post in deinem nächsten QuavoVia"
        else -> "$selectedCount Posts in deinem nächsten QuavoVia"
    }
    // Shown only when something is selected and fewer saves are selected than are eligible. For
    // example, 3 of 10 gives "von 10 eligible", while 10 of 10 or 0 of 10 shows nothing.
    val subHeader = if (totalEligible != null && totalEligible > selectedCount && selectedCount > 0)
        "von $totalEligible eligible" else null

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text(
                "Library",
                style = MaterialTheme.typography.displaySmall,
                color = tokens.text,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    header,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Medium,
                    color = if (selectedCount > 0) tokens.accent else tokens.textMuted,
                    modifier = Modifier.weight(1f),
                )
                if (subHeader != null) {
                    Text(
                        subHeader,
                        style = MaterialTheme.typography.labelSmall,
                        color = tokens.textMuted,
                    )
                }
            }
        }

        SearchField(
            query = searchQuery,
            onQueryChange = { searchQuery = it },
            placeholder = "Suchen…",
            modifier = Modifier.padding(horizontal = 10.dp),
        )

        // The match count compares the filtered size with the full list and appears only while a
        // search is active.
        if (searchQuery.isNotBlank()) {
            Text(
                "${filtered.size} von ${saves.size} gefunden",
                style = MaterialTheme.typography.labelSmall,
                color = tokens.textMuted,
                modifier = Modifier.padding(start = 16.dp, top = 6.dp),
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Because this composable only runs with a non-empty list, an empty result can only come
        // from a search. The message quotes the query untrimmed.
        if (filtered.isEmpty() && searchQuery.isNotBlank()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Nichts gefunden für \"$searchQuery\"",
                    style = MaterialTheme.typography.bodyMedium,
                    color = tokens.textMuted,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Keying by id keeps each card's composition tied to its save as filtering removes
                // or reorders items. Two saves with the same id would make LazyColumn throw.
                items(filtered, key = { it.id }) { save ->
                    SaveCard(
                        save = save,
                        inNextPodcast = selectedIds.contains(save.id),
                        onClick = { onCardClick(save.id) },
                        onToggleNextPodcast = { onToggleInNext(save) },
                        onShare = { onShare(save) },
                        onDelete = { onDelete(save) },
                    )
                }
                // Trailing space below the last card.
                item { Spacer(modifier = Modifier.height(24.dp)) }
            }
        }
    }
}

/** Shown while the library has no saves: how to get the first one in. */
@Composable
private fun LibraryEmptyScreen() {
    // All three texts come from string resources, unlike the inline strings on the list screen.
    val tokens = LocalTokens.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        LogoMark(size = 64.dp, color = tokens.accent)
        Spacer(modifier = Modifier.height(20.dp))
        Text(
            stringResource(R.string.library_empty_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = tokens.text,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            stringResource(R.string.library_empty_body),
            style = MaterialTheme.typography.bodyMedium,
            color = tokens.textMuted,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            stringResource(R.string.library_empty_hint),
            style = MaterialTheme.typography.labelMedium,
            color = tokens.accent,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The caller owns the query. The field only displays it and reports edits through onQueryChange,
 * so clearing and typing both go through that callback.
 */
@Composable
fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalTokens.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(tokens.surface)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tokens.textMuted,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Box(modifier = Modifier.weight(1f)) {
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = tokens.text),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                cursorBrush = SolidColor(tokens.accent),
                modifier = Modifier.fillMaxWidth(),
            )
            // The placeholder is drawn in the same Box as the field and is hidden once any
            // character is typed. Because this check uses isEmpty, typing only spaces hides the
            // placeholder while the list still treats the query as blank.
            if (query.isEmpty()) {
                Text(
                    placeholder,
                    style = MaterialTheme.typography.bodyMedium,
                    color = tokens.textMuted,
                )
            }
        }
        // The clear button appears only while the field has text and resets it by passing an empty
        // string to the caller.
        if (query.isNotEmpty()) {
            Spacer(modifier = Modifier.width(6.dp))
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onQueryChange("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Leeren",
                    tint = tokens.textMuted,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}

/**
 * Null fields are dropped by listOfNotNull, and the save matches when any remaining field contains
 * q. q must already be lowercase, because only the fields are lowercased here. For example, q
 * "news" matches a urlDomain of "News.example".
 */
private fun Save.matchesQuery(q: String): Boolean =
    listOfNotNull(
        translatedTitle, enrichedTitle,
        translatedDescription, enrichedDescription,
        enrichedAuthor, authorHandle,
        enrichedSite, urlDomain,
        topicSlug, url,
    ).any { it.lowercase().contains(q) }
