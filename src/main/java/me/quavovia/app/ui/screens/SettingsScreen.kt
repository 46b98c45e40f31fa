/*
 * Renders the settings screen as one scrolling column of sections: podcast preferences, the user's
 * own OpenAI key, and the account. SettingsScreen holds the prefs as Compose state seeded from
 * AppPrefs. Once a token is present it replaces them with the backend's copy. Most changes are
 * written back through BackendClient, and the returned prefs are copied into state when the call
 * yields them. Backend reads and writes need the signed-in token, so without one the backend-only
 * choices do nothing, while language and length still go to AppPrefs. The account rows come from
 * AccountSection, which owns its dialog flags and the deletion coroutine.
 */
package me.quavovia.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.quavovia.app.R
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.AuthRepository
import me.quavovia.app.data.BackendClient
import me.quavovia.app.data.SavesRepository
import me.quavovia.app.ui.theme.LocalTokens

/**
 * Account section of the settings screen: subscription and legal rows, then sign-out and account
 * deletion, each behind confirmation dialogs.
 */
private class AccountSection(
    private val onShowPricing: () -> Unit,
    private val signedIn: AuthRepository.AuthState.SignedIn?,
    private val auth: AuthRepository
) {
    /**
     * Draws the account rows and whichever dialog is open. The flags live in remember slots inside
     * this call, not in fields of the instance, and SettingsScreen calls invoke on every
     * composition.
     */
    @Composable
    fun invoke() {
        // Each flag is remembered across recompositions, and each dialog below is shown only while
        // its flag is true.
        var showSignOutConfirm by remember { mutableStateOf(false) }
        var showDeleteConfirm by remember { mutableStateOf(false) }
        // Second step of deletion. It is set only from the first dialog's confirm button.
        var showFinalDeleteConfirm by remember { mutableStateOf(false) }
        val context = LocalContext.current
        // True only while deleteAccount runs. It disables the delete row and swaps its label.
        var deleting by remember { mutableStateOf(false) }
        // Work launched here is cancelled if this content leaves composition.
        val scope = rememberCoroutineScope()
        // These three rows never disable themselves, whatever the sign-in state; only the two rows
        // below depend on signedIn.
        ManageSubscriptionRow(onClick = onShowPricing)
        LegalLinkRow(label = stringResource(R.string.account_legal_privacy), url = "https://app.example/privacy")
        LegalLinkRow(label = stringResource(R.string.account_legal_terms), url = "https://app.example/terms")
        // clickable(enabled = false) while signed out keeps the row visible but ignores taps.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(0.dp)).clickable(enabled = signedIn != null) {
                showSignOutConfirm = true
            }.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(Modifier.width(28.dp))
            // This label is a literal, not a string resource, unlike the delete label below.
            Text(text = "Abmelden", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFB05050), modifier = Modifier.weight(1f))
        }
        // Also blocked while a deletion runs, so a second request cannot be started from the row.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(0.dp)).clickable(enabled = signedIn != null && !deleting) {
                showDeleteConfirm = true
            }.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(Modifier.width(28.dp))
            // The label switches while `deleting` is true, so the user sees that the request is
            // still running.
            Text(
                text = stringResource(if (deleting) R.string.account_deleting_label else R.string.account_delete_label),
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFFB05050),
                modifier = Modifier.weight(1f)
            )
        }
        // Dismissing and both buttons clear the flag, but only the confirm button also calls
        // auth.signOut.
        if (showSignOutConfirm) {
            AlertDialog(
                onDismissRequest = {
                    showSignOutConfirm = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        showSignOutConfirm = false
                        auth.signOut()
                    }) { Text("Abmelden", color = Color(0xFFFF7070)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showSignOutConfirm = false
                    }) { Text("Abbrechen") }
                },
                title = { Text("Wirklich abmelden?") },
                text = { Text("Lokale Episoden bleiben bis zu 7 Tage erhalten — bei Re-Login ladet die App sie wieder vom Backend.") }
            )
        }
        // Deletion takes two confirmations: confirming here only opens the final dialog, and
        // nothing is deleted yet.
        if (showDeleteConfirm) {
            AlertDialog(
                onDismissRequest = {
                    showDeleteConfirm = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        showDeleteConfirm = false
                        showFinalDeleteConfirm = true
                    }) { Text("Löschen", color = Color(0xFFFF7070)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showDeleteConfirm = false
                    }) { Text("Abbrechen") }
                },
                title = { Text("Konto wirklich löschen?") },
                text = { Text("Alle deine Episoden + Transkripte werden unwiderruflich gelöscht.") }
            )
        }
        // Only the confirm button of this final dialog calls `deleteAccount`; dismissing at any
        // step leaves the account untouched.
        if (showFinalDeleteConfirm) {
            AlertDialog(
                onDismissRequest = {
                    showFinalDeleteConfirm = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        showFinalDeleteConfirm = false
                        scope.launch {
                            // Set before the suspend call so the delete row is disabled for the
                            // whole request.
                            deleting = true
                            // An exception from the call counts as a failure, so execution
                            // always reaches the reset below, and a failure is shown.
                            val deleted = runCatching {
                                auth.deleteAccount()
                            }.getOrDefault(false)
                            deleting = false
                            // The toast uses the context captured during composition. On success
                            // nothing is shown here.
                            if (!deleted) Toast.makeText(context, "Löschen fehlgeschlagen", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text("Ja, löschen", color = Color(0xFFFF7070)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showFinalDeleteConfirm = false
                    }) { Text("Abbrechen") }
                },
                title = { Text("Letzte Bestaetigung") },
                text = { Text("Konto wirklich unwiderruflich loeschen?") }
            )
        }
    }
}

/** The codes OnboardingScreen sends, with the labels shown for them. */
private val VOICES = listOf("echo" to "Echo · Männlich, warm", "nova" to "Nova · Weiblich, klar")
/**
 * Same shape as VOICES: pairs of a backend code and a label. A row is checked when
 * prefs.value.tonality equals its code, so a code that is not in this list leaves no row checked.
 */
private val TONALITIES = listOf("trust" to "Trust · Ruhig, autoritativ", "energy" to "Energy · Lebhaft, motivierend", "calm" to "Calm · Reflektiert, abendlich")

/**
 * Podcast preferences, the own OpenAI key and the account. Until the backend's prefs arrive the
 * screen shows the locally stored values.
 */
@Composable
fun SettingsScreen(onOpenPricing: () -> Unit) {
    val tokens = LocalTokens.current
    val context = LocalContext.current
    // remember(context) keeps one repository handle per context across recompositions.
    val auth = remember(context) { AuthRepository.get(context) }
    val saves = remember(context) { SavesRepository.get(context) }
    // collectAsState recomposes the screen on each auth.state emission, so signedIn and token
    // below follow the latest state.
    val authState by auth.state.collectAsState()
    val signedIn = authState as? AuthRepository.AuthState.SignedIn
    // Null while signed out. Every backend call below first returns early on a null token.
    val token = signedIn?.token
    val scope = rememberCoroutineScope()

    // Seed shown before the backend answers. Voice and tonality are fixed to "echo" and "trust",
    // the first entries of VOICES and TONALITIES. With no remember key, these values are read only
    // once while the screen stays in composition.
    val prefs = remember {
        mutableStateOf(
            BackendClient.UserPrefs(
                prefLang = AppPrefs.prefLang(context),
                targetMinutes = AppPrefs.targetMinutes(context),
                maxPosts = AppPrefs.maxPosts(context),
                voice = "echo",
                tonality = "trust",
            )
        )
    }
    // lang, targetMinutes and maxPosts are separate states read from AppPrefs, not from prefs, so
    // they keep the local values after the backend prefs arrive. The voice, tonality and enrich
    // controls read prefs instead.
    var lang by remember { mutableStateOf(AppPrefs.effectiveLang(context)) }
    var targetMinutes by remember { mutableIntStateOf(AppPrefs.targetMinutes(context)) }
    var maxPosts by remember { mutableIntStateOf(AppPrefs.maxPosts(context)) }
    // Null until the first status call returns, which renders as "Nicht verbunden".
    val keyStatus = remember { mutableStateOf<BackendClient.OpenAiKeyStatus?>(null) }
    val showKeyDialog = remember { mutableStateOf(false) }
    val keyInput = remember { mutableStateOf("") }
    val keyError = remember { mutableStateOf<String?>(null) }
    // Passed to ConnectKeyLabel and ConnectKeyAction. The connect button is enabled only while
    // this is false.
    val keyValidating = remember { mutableStateOf(false) }

    // Keyed on token, so it runs again for each new token, and a change cancels a request still
    // running for the old one. A null result leaves the current prefs as they are.
    LaunchedEffect(token) {
        val tk = token ?: return@LaunchedEffect
        BackendClient.getUserPrefs(tk)?.let { prefs.value = it }
    }
    // The key status is read on entry and again whenever the connect dialog closes.
    LaunchedEffect(token, showKeyDialog.value) {
        val tk = token ?: return@LaunchedEffect
        // Unlike the prefs load above, the result is assigned without a null check.
        if (!showKeyDialog.value) keyStatus.value = BackendClient.getOpenAiKeyStatus(tk)
    }

    // Length and post count are stored locally (clamped to AppPrefs' ranges) and sent; the queue
    // preview then follows the new limits.
    fun setLength(minutes: Int, posts: Int) {
        AppPrefs.setTargetMinutes(context, minutes)
        AppPrefs.setMaxPosts(context, posts)
        // Reading back from AppPrefs makes the shown value the stored one, not the requested one.
        // For example, the minus button at 15 minutes calls setLength(10, maxPosts), and whatever
        // AppPrefs kept for 10 is what appears.
        targetMinutes = AppPrefs.targetMinutes(context)
        maxPosts = AppPrefs.maxPosts(context)
        // When signed out the change stays local, and nothing is sent or refreshed.
        val tk = token ?: return
        // Copied before launch so the coroutine sends the numbers just stored, not whatever the
        // state holds when it runs.
        val m = targetMinutes
        val p = maxPosts
        scope.launch {
            BackendClient.setUserPrefs(tk, targetMinutes = m, maxPosts = p)?.let { prefs.value = it }
            // Runs after setUserPrefs finishes, whether or not it returned prefs.
            saves.refreshQueuePreview()
        }
    }

    // verticalScroll comes before padding, so the horizontal padding sits inside the scrolling
    // content.
    Column(
        Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 10.dp),
    ) {
        Text(
            stringResource(R.string.settings_title),
            style = MaterialTheme.typography.displaySmall,
            color = tokens.text,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 14.dp),
        )

        SettingsSection(stringResource(R.string.settings_section_podcast)) {
            SettingsLabel(stringResource(R.string.settings_voice))
            // A tap sends only the voice field. The check mark moves when the returned prefs
            // replace state, so a null result leaves the old voice checked.
            VOICES.forEach { (code, label) ->
                ChoiceRow(label, selected = prefs.value.voice == code) {
                    val tk = token ?: return@ChoiceRow
                    scope.launch { BackendClient.setUserPrefs(tk, voice = code)?.let { prefs.value = it } }
                }
            }
            SettingsLabel("Tonalität")
            TONALITIES.forEach { (code, label) ->
                ChoiceRow(label, selected = prefs.value.tonality == code) {
                    val tk = token ?: return@ChoiceRow
                    scope.launch {
                        // saveTonalityPrefs returns nothing. The check mark is moved by copying
                        // the code into the current prefs once the call has finished.
                        saveTonalityPrefs(tk, code)
                        prefs.value = prefs.value.copy(tonality = code)
                    }
                }
            }
            SettingsLabel(stringResource(R.string.settings_language))
            AppPrefs.SUPPORTED_LANGS.forEach { (code, label) ->
                ChoiceRow(label, selected = lang == code) {
                    // Language is saved locally first, so it takes effect even when signed out.
                    // Only the backend write needs a token.
                    AppPrefs.setPrefLang(context, code)
                    lang = code
                    // Saved cards are translated again into the new language.
                    saves.retranslateAll()
                    val tk = token ?: return@ChoiceRow
                    scope.launch { BackendClient.setUserPrefs(tk, prefLang = code)?.let { prefs.value = it } }
                }
            }
            SettingsLabel(stringResource(R.string.settings_cadence))
            // Each tap moves length by 5 minutes and the post count by 1. For example, plus at 20
            // Min calls setLength(25, maxPosts).
            StepperRow("Länge", "$targetMinutes Min", onMinus = { setLength(targetMinutes - 5, maxPosts) }, onPlus = { setLength(targetMinutes + 5, maxPosts) })
            StepperRow("Posts pro Folge", "$maxPosts", onMinus = { setLength(targetMinutes, maxPosts - 1) }, onPlus = { setLength(targetMinutes, maxPosts + 1) })
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Links anreichern", color = tokens.text, style = MaterialTheme.typography.bodyMedium)
                    Text("Titel, Beschreibung und Bild beim Sync laden", color = tokens.textMuted, style = MaterialTheme.typography.labelSmall)
                }
                // The switch shows prefs.value.enrich and is not toggled locally, so its position
                // changes only when prefs changes. Without a token it is disabled.
                Switch(
                    checked = prefs.value.enrich,
                    enabled = token != null,
                    onCheckedChange = { v ->
                        val tk = token ?: return@Switch
                        scope.launch { setUserPrefsAndReload(tk, v, prefs) }
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = tokens.accent),
                )
            }
        }

        SettingsSection("Eigener OpenAI-Account") {
            // Read once into a local so the status text and the action choice below use the same
            // value.
            val status = keyStatus.value
            Text(
                if (status?.connected == true) "Verbunden · Key endet auf ${status.lastFour ?: "…"}" else "Nicht verbunden",
                color = tokens.text,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            )
            // Connected shows the remove action. A null status or a not-connected status shows the
            // connect action.
            if (status?.connected == true) {
                ActionRow("Key entfernen", Color(0xFFB05050)) {
                    val tk = token ?: return@ActionRow
                    scope.launch {
                        // The status is re-read only when deleteOpenAiKey returns true. Otherwise
                        // the connected view stays.
                        if (BackendClient.deleteOpenAiKey(tk)) keyStatus.value = BackendClient.getOpenAiKeyStatus(tk)
                    }
                }
            } else {
                ActionRow("OpenAI-Key verbinden", tokens.accent) {
                    // Input and error are cleared before opening, so the dialog starts without a
                    // key or message from an earlier attempt.
                    keyInput.value = ""
                    keyError.value = null
                    showKeyDialog.value = true
                }
            }
        }

        SettingsSection(stringResource(R.string.settings_section_account)) {
            // The account line joins email and tier with " · ". listOfNotNull drops the email
            // while signed out. " (Probezeit)" is appended only when effectiveTier differs from
            // tier.
            val p = prefs.value
            Text(
                listOfNotNull(signedIn?.user?.email, "Tarif: ${p.effectiveTier}" + if (p.effectiveTier != p.tier) " (Probezeit)" else "").joinToString(" · "),
                color = tokens.textMuted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            )
            // Keyed on the three inputs, so a new signedIn or callback builds a new AccountSection
            // instead of keeping stale fields.
            remember(onOpenPricing, signedIn, auth) { AccountSection(onOpenPricing, signedIn, auth) }.invoke()
        }
        Spacer(Modifier.height(40.dp))
    }

    val tk = token
    // The dialog is drawn outside the scrolling Column and only while a token exists, so losing
    // the token removes it even with the flag still set.
    if (showKeyDialog.value && tk != null) {
        val connectLabel = ConnectKeyLabel(tokens, keyValidating)
        val laterLabel = LaterLabel(tokens)
        // Confirm passes the token, context and all four key states to ConnectKeyAction as the
        // coroutine's block. Dismiss and "Later" only clear the flag, which restarts the
        // key-status effect.
        AlertDialog(
            onDismissRequest = { showKeyDialog.value = false },
            confirmButton = {
                TextButton(
                    enabled = !keyValidating.value,
                    onClick = { scope.launch(block = ConnectKeyAction(tk, context, keyValidating, keyError, keyInput, showKeyDialog)) },
                ) { connectLabel(this) }
            },
            dismissButton = { TextButton(onClick = { showKeyDialog.value = false }) { laterLabel(this) } },
            title = { Text("OpenAI-Key verbinden") },
            text = {
                Column {
                    Text("Mit deinem eigenen Key zahlst du OpenAI direkt.", color = tokens.textMuted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    // Each edit clears keyError, so an error from a failed attempt disappears once
                    // the user types.
                    BasicTextField(
                        value = keyInput.value,
                        onValueChange = { keyInput.value = it; keyError.value = null },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = tokens.text),
                        cursorBrush = SolidColor(tokens.accent),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(tokens.bg)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                    // The error text and its spacer appear only while keyError holds a message.
                    keyError.value?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = Color(0xFFB05050), style = MaterialTheme.typography.labelSmall)
                    }
                }
            },
            containerColor = tokens.surface,
            titleContentColor = tokens.text,
            textContentColor = tokens.textMuted,
        )
    }
}

/**
 * The title is uppercased here, so callers pass normal case. Content runs in the card's
 * ColumnScope, so sections can use weight and other column modifiers.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val tokens = LocalTokens.current
    Text(
        title.uppercase(),
        color = tokens.textMuted,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 6.dp, top = 14.dp, bottom = 6.dp),
    )
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tokens.surface)
            .border(1.dp, tokens.border, RoundedCornerShape(12.dp))
            .padding(vertical = 4.dp),
        content = content,
    )
}

@Composable
private fun SettingsLabel(text: String) {
    Text(
        text,
        color = LocalTokens.current.textMuted,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 4.dp),
    )
}

/**
 * The whole row is the click target, and the check mark is the only sign of selection. Tapping a
 * row that is already selected still calls onClick.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    val tokens = LocalTokens.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = tokens.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        if (selected) Text("✓", color = tokens.accent, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * The value is shown as given. The buttons only report taps and do no bounds checking themselves.
 */
@Composable
private fun StepperRow(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    val tokens = LocalTokens.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = tokens.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        StepButton("−", onMinus)
        Text(value, color = tokens.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 12.dp))
        StepButton("+", onPlus)
    }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    val tokens = LocalTokens.current
    // clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the 32 dp circle.
    Box(
        Modifier.size(32.dp).clip(CircleShape).background(tokens.surface2).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = tokens.text, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun ActionRow(label: String, color: Color, onClick: () -> Unit) {
    // The click area spans the full width, not just the text.
    Text(
        label,
        color = color,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
    )
}

/** Opens Pricing, where the plan is chosen and the subscription managed. */
@Composable
private fun ManageSubscriptionRow(onClick: () -> Unit) {
    val tokens = LocalTokens.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 28 dp spacer lines this label up with the sign-out and delete labels in
        // AccountSection.
        Spacer(Modifier.width(28.dp))
        Text("Subscription verwalten", color = tokens.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = tokens.textMuted)
    }
}

/** Opens the legal page in the browser. */
@Composable
private fun LegalLinkRow(label: String, url: String) {
    val tokens = LocalTokens.current
    val context = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity be called with a context that is not
                // an activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(28.dp))
        Text(label, color = tokens.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = tokens.textMuted)
    }
}

/**
 * Passes the token and tonality to the backend unchanged.
 */
private suspend fun saveTonalityPrefs(token: String, tonality: String) {
    // The returned prefs are discarded, so callers must update their own state.
    BackendClient.setUserPrefs(token = token, tonality = tonality)
}
