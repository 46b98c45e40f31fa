/*
 * Decides what the signed-in app shows and how the user moves between screens. AppRoot shows the
 * welcome screen while signed out, then onboarding, then MainScaffold. MainScaffold holds all
 * navigation as remembered state: the tab, the selected save, the playing episode, the episode
 * detail and the pricing overlay. Its `when` block picks one screen from these values, and the
 * back handlers clear them in the same priority order. It also loads the user prefs to show a
 * trial pill or a one-time trial-end dialog, and it turns a pending play-episode request into an
 * open player.
 */
package me.quavovia.app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.quavovia.app.R
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.AuthRepository
import me.quavovia.app.data.BackendClient
import me.quavovia.app.data.PendingNav
import me.quavovia.app.data.SavesRepository
import me.quavovia.app.playback.PlaybackController
import me.quavovia.app.ui.components.MiniPlayerBar
import me.quavovia.app.ui.screens.EpisodeDetailScreen
import me.quavovia.app.ui.screens.EpisodePlayerScreen
import me.quavovia.app.ui.screens.LibraryScreen
import me.quavovia.app.ui.screens.OnboardingScreen
import me.quavovia.app.ui.screens.PlayerScreen
import me.quavovia.app.ui.screens.PricingScreen
import me.quavovia.app.ui.screens.SaveDetailScreen
import me.quavovia.app.ui.screens.SettingsScreen
import me.quavovia.app.ui.screens.WelcomeScreen
import me.quavovia.app.ui.theme.LocalTokens

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // Keyed on the context so the repository lookup runs again only if the context changes, not on
    // every recomposition.
    val auth = remember(context) { AuthRepository.get(context) }
    val authState by auth.state.collectAsState()
    // Both effects below are keyed on this Boolean alone, so a new token while the user stays
    // signed in does not run them again.
    val signedIn = authState is AuthRepository.AuthState.SignedIn

    // Signed out (or the account deleted): nothing of that account keeps playing.
    LaunchedEffect(signedIn) { if (!signedIn) PlaybackController.stop() }
    // On sign-in, hand this device's saves over to the signed-in user.
    LaunchedEffect(signedIn) {
        // The cast on the next line holds because this effect only gets past here when `signedIn`
        // was computed from a SignedIn state.
        if (!signedIn) return@LaunchedEffect
        val token = (authState as AuthRepository.AuthState.SignedIn).token
        val deviceId = AppPrefs.deviceId(context)
        // Adoption runs before the refresh, so the refresh can also see saves that were made on
        // this device before sign-in.
        BackendClient.adoptDeviceSaves(token, deviceId)
        // Refresh saves that have not been enriched yet.
        SavesRepository.get(context).refreshUnenriched()
    }

    Box(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        when {
            !signedIn -> WelcomeScreen { /* sign-in is observed through authState */ }
            else -> {
                // Remembered without a key and only inside this branch, so signing out drops it
                // and the next sign-in reads the stored flag again.
                val onboarded = remember { mutableStateOf(AppPrefs.isOnboardingDone(context)) }
                if (!onboarded.value) {
                    // The callback only flips the local state; whether the flag is persisted is up
                    // to OnboardingScreen.
                    OnboardingScreen { onboarded.value = true }
                } else {
                    MainScaffold()
                }
            }
        }
    }
}

@Composable
private fun MainScaffold() {
    val context = LocalContext.current
    val tokens = LocalTokens.current
    val auth = remember(context) { AuthRepository.get(context) }
    val authState by auth.state.collectAsState()
    // These five states are the whole navigation stack; the `when` block at 210 and the back
    // handlers both read them in the same priority order.
    val tabState = remember { mutableStateOf(Tab.Library) }
    val selectedSaveId = remember { mutableStateOf<String?>(null) }
    val playingEpisode = remember { mutableStateOf<BackendClient.Episode?>(null) }
    val selectedEpisodeId = remember { mutableStateOf<String?>(null) }
    val pricingOpen = remember { mutableStateOf(false) }

    // Free-trial awareness: the user prefs carry the tier and the epoch-ms
    // end-of-trial. null until resolved.
    val prefs = remember { mutableStateOf<BackendClient.UserPrefs?>(null) }
    // Keyed on the full auth state, so a changed token fetches the prefs again. While signed out
    // it leaves any earlier value in place.
    LaunchedEffect(authState) {
        val token = (authState as? AuthRepository.AuthState.SignedIn)?.token ?: return@LaunchedEffect
        prefs.value = BackendClient.getUserPrefs(token)
    }
    // Captured once when MainScaffold first composes. The trial checks and the days-left count are
    // measured against this instant and do not move while the scaffold stays composed.
    val now = remember { System.currentTimeMillis() }
    val trialEndsAt = prefs.value?.trialEndsAtMillis
    // An active trial needs tier "free" and a known end that is still ahead. A null prefs or a
    // null end gives false.
    val isTrial = prefs.value?.tier == "free" && trialEndsAt != null && trialEndsAt > now
    // The stored marker, held as state so that marking the notice seen closes it.
    val trialEndSeen = remember { mutableStateOf(AppPrefs.trialEndSeenMillis(context)) }
    // Stores the end time itself, not a flag. A later, different trial end will therefore count as
    // unseen again.
    val markTrialEndSeen = { end: Long -> AppPrefs.markTrialEndSeen(context, end); trialEndSeen.value = end }
    // The trial is over when the end is at or before `now` and the stored marker is not that same
    // end. Once the marker matches, the dialog stays closed.
    val trialEnded = prefs.value?.tier == "free" && trialEndsAt != null && trialEndsAt <= now &&
        trialEndSeen.value != trialEndsAt

    // One-time trial-end notice. Only fires once a trial-end date is actually
    // known, so brand-new users (trialEndsAt == null) never see it.
    if (trialEnded && trialEndsAt != null) {
        // All three exits record the end as seen, so the dialog shows at most once per trial end.
        // Only the confirm button also opens pricing.
        AlertDialog(
            onDismissRequest = { markTrialEndSeen(trialEndsAt) },
            title = { Text(stringResource(R.string.trial_end_title)) },
            text = { Text(stringResource(R.string.trial_end_body)) },
            confirmButton = {
                TextButton(onClick = {
                    markTrialEndSeen(trialEndsAt)
                    pricingOpen.value = true
                }) { Text(stringResource(R.string.trial_end_cta_pick)) }
            },
            dismissButton = {
                TextButton(onClick = { markTrialEndSeen(trialEndsAt) }) {
                    Text(stringResource(R.string.trial_end_cta_later))
                }
            }
        )
    }

    // Pending play-episode request: find the user's episode whose audio URL
    // ends with the requested token and open it on Player.
    val pending by PendingNav.playEpisode.collectAsState()
    // Waits for a signed-in token. A request made while signed out stays pending until the auth
    // state changes and this effect runs again.
    LaunchedEffect(pending, authState) {
        val req = pending ?: return@LaunchedEffect
        val token = (authState as? AuthRepository.AuthState.SignedIn)?.token ?: return@LaunchedEffect
        // A failed list call counts as no episodes, so the request is simply dropped.
        val episodes = BackendClient.listEpisodes(token) ?: emptyList()
        // The token must match the last path segment of the audio URL exactly, with ".mp3". For
        // example, token "abc" matches ".../abc.mp3" but not ".../xabc.mp3".
        val match = episodes.firstOrNull { it.audioUrl.endsWith("/${req.token}.mp3") }
        if (match != null) {
            // Clears the save detail so the player tab opens at its top level with the episode
            // playing.
            tabState.value = Tab.Player
            selectedSaveId.value = null
            playingEpisode.value = match
        }
        // Cleared whether or not a match was found, so a request with no matching episode is not
        // retried.
        PendingNav.clearPlayEpisode()
    }

    // System back unwinds one level at a time. Only enabled at a non-root
    // screen, innermost-first, so the OS handles back at the root tabs
    // (Library/Player/Settings).
    BackHandler(pricingOpen.value) { pricingOpen.value = false }
    // Each handler is enabled only when every level above it is closed, so at most one is active.
    // For example, with an episode playing and its detail open, back first clears the detail and
    // then the player.
    BackHandler(!pricingOpen.value && selectedEpisodeId.value != null) {
        selectedEpisodeId.value = null
    }
    BackHandler(
        !pricingOpen.value && selectedEpisodeId.value == null && playingEpisode.value != null
    ) { playingEpisode.value = null }
    BackHandler(
        !pricingOpen.value && selectedEpisodeId.value == null &&
            playingEpisode.value == null && selectedSaveId.value != null
    ) { selectedSaveId.value = null }

    Column(Modifier.fillMaxSize().background(tokens.bg)) {
        // Trial pill with the days left. Hidden under the pricing overlay and
        // while an episode is open. No countdown UI when the trial already
        // ended (that's the one-time dialog's job).
        if (isTrial && trialEndsAt != null && !pricingOpen.value &&
            selectedEpisodeId.value == null && playingEpisode.value == null
        ) {
            // Whole days left, rounded down, plus one. For example, 1.5 days left is 129,600,000
            // ms, which gives 1 + 1 = 2. Anything under one day gives 1, which uses the last-day
            // text.
            val daysLeft = ((trialEndsAt - now) / 86_400_000L).toInt().coerceAtLeast(0) + 1
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(tokens.surface)
                    .clickable { pricingOpen.value = true }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    if (daysLeft == 1) stringResource(R.string.trial_pill_last_day)
                    else stringResource(R.string.trial_pill_days, daysLeft),
                    color = tokens.text,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    stringResource(R.string.trial_pill_cta),
                    color = tokens.accent,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val episode = playingEpisode.value
            val saveId = selectedSaveId.value
            val episodeId = selectedEpisodeId.value
            when {
                // Order matters: pricing covers everything, then episode detail, then the player,
                // then save detail, then the tab root.
                pricingOpen.value -> PricingScreen(onBack = { pricingOpen.value = false })
                episodeId != null -> EpisodeDetailScreen(
                    episodeId = episodeId,
                    onBack = { selectedEpisodeId.value = null }
                )
                // Opening the detail from here leaves `playingEpisode` set, so going back from the
                // detail lands on the player again.
                episode != null -> EpisodePlayerScreen(
                    episode = episode,
                    onBack = { playingEpisode.value = null },
                    onOpenEpisode = { selectedEpisodeId.value = episode.episodeId }
                )
                // The save detail shows only on the Library tab. A save still selected on another
                // tab falls through to that tab's root.
                saveId != null && tabState.value == Tab.Library ->
                    SaveDetailScreen(saveId = saveId, onBack = { selectedSaveId.value = null })
                else -> when (tabState.value) {
                    Tab.Library -> LibraryScreen(onCardClick = { selectedSaveId.value = it })
                    Tab.Player -> PlayerScreen(
                        onOpenEpisode = { playingEpisode.value = it },
                        onOpenEpisodeInfo = { ep -> selectedEpisodeId.value = ep.episodeId },
                        onOpenPricing = { pricingOpen.value = true }
                    )
                    Tab.Settings -> SettingsScreen(
                        onOpenPricing = { pricingOpen.value = true }
                    )
                }
            }
        }
        // Hide the bottom tab bar over full-screen modals (player, detail, pricing).
        if (playingEpisode.value == null && selectedEpisodeId.value == null && !pricingOpen.value) {
            // Expanding the mini player clears the save selection, so going back from the player
            // returns to the Library list rather than a save detail.
            MiniPlayerBar(onExpand = {
                selectedSaveId.value = null
                playingEpisode.value = it
            })
            // Switching tabs drops the selected save, so a save detail never carries over to
            // another tab.
            TabBar(activeTab = tabState.value, onTab = {
                selectedSaveId.value = null
                tabState.value = it
            })
        }
    }
}

@Composable
private fun TabBar(activeTab: Tab, onTab: (Tab) -> Unit) {
    val tokens = LocalTokens.current
    // Top padding 8dp, bottom 18dp plus the navigation-bar inset.
    Row(
        Modifier
            .fillMaxWidth()
            .background(tokens.surface)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(top = 8.dp, bottom = 18.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        // Tabs appear in the declaration order of Tab. The active one is drawn in the accent color
        // and the others in the muted color.
        Tab.values().forEach { tab ->
            val active = tab == activeTab
            Column(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onTab(tab) }
                    .padding(horizontal = 18.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The label also serves as the content description, so screen readers read the
                // same text that is shown.
                Icon(
                    tab.icon,
                    contentDescription = tab.label,
                    modifier = Modifier.size(22.dp),
                    tint = if (active) tokens.accent else tokens.textMuted
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    tab.label,
                    color = if (active) tokens.accent else tokens.textMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
