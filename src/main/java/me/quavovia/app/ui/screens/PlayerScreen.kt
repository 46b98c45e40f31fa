package me.quavovia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.quavovia.app.R
import me.quavovia.app.data.AppPrefs
import me.quavovia.app.data.AuthRepository
import me.quavovia.app.data.BackendClient
import me.quavovia.app.ui.theme.LocalTokens

/** Delay between two polls of the active generation job. */
private const val JOB_POLL_MS = 2_000L

/**
 * The user's episodes, generating a new one and deleting one after a confirmation. The active job
 * id is kept in AppPrefs, so polling resumes after a restart.
 */
@Composable
fun PlayerScreen(
    onOpenEpisode: (BackendClient.Episode) -> Unit,
    onOpenEpisodeInfo: (BackendClient.Episode) -> Unit,
    onOpenPricing: () -> Unit,
) {
    val tokens = LocalTokens.current
    val context = LocalContext.current
    val auth = remember(context) { AuthRepository.get(context) }
    val authState by auth.state.collectAsState()
    val token = (authState as? AuthRepository.AuthState.SignedIn)?.token
    val scope = rememberCoroutineScope()

    val episodes = remember { mutableStateOf<List<BackendClient.Episode>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val prefs = remember { mutableStateOf<BackendClient.UserPrefs?>(null) }
    val lastError = remember { mutableStateOf<String?>(null) }
    val jobStage = remember { mutableStateOf<String?>(null) }
    val activeJobId = remember { mutableStateOf(AppPrefs.activeJobId(context)) }
    val pendingDelete = remember { mutableStateOf<BackendClient.Episode?>(null) }

    LaunchedEffect(token) {
        val tk = token ?: return@LaunchedEffect
        prefs.value = BackendClient.getUserPrefs(tk)
        setEpisodes(episodes, BackendClient.listEpisodes(tk))
        loaded.value = true
    }

    // Polls the active job until it is ready or failed.
    LaunchedEffect(token, activeJobId.value) {
        val tk = token ?: return@LaunchedEffect
        val jobId = activeJobId.value ?: return@LaunchedEffect
        while (true) {
            val status = BackendClient.getJobStatus(tk, jobId)
            if (status != null) {
                setJobStage(jobStage, if (status.status == "queued") "In der Warteschlange…" else "Folge wird erstellt…")
                if (status.isTerminal) {
                    if (status.status == "failed") {
                        setLastError(lastError, status.errorMessage ?: "Generierung fehlgeschlagen")
                    } else {
                        setEpisodes(episodes, BackendClient.listEpisodes(tk))
                        prefs.value = BackendClient.getUserPrefs(tk) ?: prefs.value
                    }
                    AppPrefs.setActiveJobId(context, null)
                    setJobStage(jobStage, null)
                    setActiveJobId(activeJobId, null)
                    break
                }
            }
            delay(JOB_POLL_MS)
        }
    }

    // The plan allows no more episodes this month (a cap of 0 is a plan without episodes).
    val capReached = prefs.value?.let { it.episodesUsedThisMonth >= it.monthlyEpisodeCap } == true

    Column(Modifier.fillMaxSize().background(tokens.bg)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text("Player", style = MaterialTheme.typography.displaySmall, color = tokens.text)
            prefs.value?.let { p ->
                Text(
                    "${p.episodesUsedThisMonth} von ${p.monthlyEpisodeCap} Folgen diesen Monat",
                    style = MaterialTheme.typography.labelMedium,
                    color = tokens.textMuted,
                )
            }
        }

        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
            if (capReached && activeJobId.value == null) {
                Paywall(onOpenPricing)
            } else {
                val busy = activeJobId.value != null
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (busy) tokens.surface2 else tokens.accent)
                        .clickable(enabled = !busy && token != null) {
                            val tk = token ?: return@clickable
                            val action = GenerateEpisodeAction(tk, AppPrefs.effectiveLang(context), context, lastError, jobStage, activeJobId)
                            scope.launch { action.run() }
                        }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (busy) "Folge wird erstellt…" else "Neue Folge erstellen",
                        color = if (busy) tokens.textMuted else Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // The stage belongs to a running job; a refused request leaves only the error.
            val stage = jobStage.value
            if (activeJobId.value != null && stage != null) {
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(color = tokens.accent, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stage, color = tokens.textMuted, style = MaterialTheme.typography.labelMedium)
                }
            }
            lastError.value?.let {
                Text(it, color = Color(0xFFB05050), style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 10.dp))
            }
        }

        Spacer(Modifier.height(8.dp))
        val list = episodes.value
        if (loaded.value && list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Noch keine Folgen", color = tokens.textMuted, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                val content = EpisodeItemContent(list, onOpenEpisode, onOpenEpisodeInfo, pendingDelete)
                items(
                    list.size,
                    ItemKeyLambda({ (it as BackendClient.Episode).episodeId }, list),
                    ItemContentTypeLambda(NullContentType, list),
                ) { index -> content.invoke(this, index) }
            }
        }
    }

    pendingDelete.value?.let { ep ->
        AlertDialog(
            onDismissRequest = { setPendingDelete(pendingDelete, null) },
            title = { Text("Folge löschen?") },
            text = { Text("„${ep.weekLabel ?: "Briefing"}“ wird mit Audio und Skript gelöscht.") },
            confirmButton = {
                TextButton(onClick = {
                    setPendingDelete(pendingDelete, null)
                    val tk = token ?: return@TextButton
                    val action = DeleteEpisodeAction(tk, ep, context, episodes)
                    scope.launch { action.run() }
                }) { Text("Löschen", color = Color(0xFFB05050)) }
            },
            dismissButton = {
                val label = CancelLabel(tokens)
                TextButton(onClick = { setPendingDelete(pendingDelete, null) }) { label.invoke(this) }
            },
            containerColor = tokens.surface,
            titleContentColor = tokens.text,
            textContentColor = tokens.textMuted,
        )
    }
}

@Composable
private fun Paywall(onOpenPricing: () -> Unit) {
    val tokens = LocalTokens.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tokens.surface)
            .border(1.dp, tokens.accent, RoundedCornerShape(12.dp))
            .padding(16.dp),
    ) {
        Text(stringResource(R.string.paywall_title), color = tokens.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.paywall_body), color = tokens.textMuted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(tokens.accent)
                .clickable(onClick = onOpenPricing)
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.trial_pill_cta), color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** One episode: play it, open its script and sources, or ask to delete it. */
@Composable
internal fun EpisodeCard(
    ep: BackendClient.Episode,
    onPlay: () -> Unit,
    onShowDetails: () -> Unit,
    onDelete: () -> Unit,
) {
    val tokens = LocalTokens.current
    val meta = listOfNotNull(
        if (ep.generatedAtMillis > 0) SimpleDateFormat("d. MMM yyyy", Locale.GERMAN).format(Date(ep.generatedAtMillis)) else null,
        "${ep.durationSeconds / 60} Min",
        ep.targetLang?.uppercase(Locale.ROOT),
    ).joinToString(" · ")
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tokens.surface)
            .border(1.dp, tokens.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onPlay)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(tokens.accent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = "Abspielen", tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(ep.weekLabel ?: "Briefing", color = tokens.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(meta, color = tokens.textMuted, style = MaterialTheme.typography.bodySmall)
        }
        Box(Modifier.size(36.dp).clip(CircleShape).clickable(onClick = onShowDetails), contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.Info, contentDescription = "Skript & Quellen", tint = tokens.textMuted)
        }
        Box(Modifier.size(36.dp).clip(CircleShape).clickable(onClick = onDelete), contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.Delete, contentDescription = "Löschen", tint = tokens.textMuted)
        }
    }
}

internal fun setLastError(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setJobStage(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setActiveJobId(state: MutableState<String?>, value: String?) { state.value = value }

internal fun getEpisodes(state: MutableState<List<BackendClient.Episode>>): List<BackendClient.Episode> = state.value

internal fun setEpisodes(state: MutableState<List<BackendClient.Episode>>, value: List<BackendClient.Episode>) { state.value = value }

internal fun setPendingDelete(state: MutableState<BackendClient.Episode?>, value: BackendClient.Episode?) { state.value = value }
