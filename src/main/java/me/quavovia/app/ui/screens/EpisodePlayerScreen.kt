package me.quavovia.app.ui.screens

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay
import me.quavovia.app.data.BackendClient
import me.quavovia.app.playback.PlaybackController
import me.quavovia.app.ui.theme.LocalTokens

/** Full-screen player for one episode; playback runs through PlaybackController. */
@Composable
fun EpisodePlayerScreen(
    episode: BackendClient.Episode,
    onBack: () -> Unit,
    onOpenEpisode: () -> Unit,
) {
    val tokens = LocalTokens.current
    val controller by PlaybackController.controller.collectAsState()
    val isPlaying = remember { mutableStateOf(false) }
    val durationMs = remember { mutableLongStateOf(0L) }
    var positionMs by remember { mutableLongStateOf(0L) }

    // Opening the episode that is already current (mini player) keeps its state; another one starts.
    LaunchedEffect(episode.episodeId) {
        if (PlaybackController.currentEpisode.value?.episodeId != episode.episodeId) {
            PlaybackController.playEpisode(episode)
        }
    }
    TrackPlayer(controller, isPlaying, durationMs)
    // The position is read while playing; paused, it stays where it stopped.
    LaunchedEffect(controller, isPlaying.value) {
        val ctl = controller ?: return@LaunchedEffect
        while (true) {
            positionMs = ctl.currentPosition
            if (!isPlaying.value) break
            delay(500)
        }
    }
    val totalMs = if (durationMs.longValue > 0) durationMs.longValue else episode.durationSeconds * 1000L

    Column(Modifier.fillMaxSize().background(tokens.bg)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Zurück", tint = tokens.text)
            }
        }
        Column(
            Modifier.fillMaxSize().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            Text(episode.weekLabel ?: "Briefing", color = tokens.text, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.SemiBold)
            Text("QuavoVia Briefing", color = tokens.textMuted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(40.dp))
            LinearProgressIndicator(
                progress = { if (totalMs > 0) (positionMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f },
                color = tokens.accent,
                trackColor = tokens.surface2,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                Text(formatTime(positionMs), color = tokens.textMuted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                Text(formatTime(totalMs), color = tokens.textMuted, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(28.dp))
            Box(
                Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(tokens.accent)
                    .clickable { togglePlayback(controller, isPlaying.value, episode) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying.value) "Pause" else "Abspielen",
                    tint = Color.White,
                    modifier = Modifier.size(36.dp),
                )
            }
            Spacer(Modifier.height(36.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(tokens.surface)
                    .border(1.dp, tokens.border, RoundedCornerShape(12.dp))
                    .clickable(onClick = onOpenEpisode)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Skript & Quellen", color = tokens.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/** Keeps [isPlaying] and [durationMs] in step with the connected controller while composed. */
@Composable
internal fun TrackPlayer(controller: MediaController?, isPlaying: MutableState<Boolean>, durationMs: MutableLongState) {
    DisposableEffect(controller) {
        if (controller == null) {
            EmptyDisposable()
        } else {
            val listener = EpisodePlayerListener(isPlaying, controller, durationMs)
            controller.addListener(listener)
            isPlaying.value = controller.isPlaying
            if (controller.duration > 0) durationMs.longValue = controller.duration
            ListenerDisposable(controller, listener)
        }
    }
}

/** Pauses while playing; otherwise plays [episode], resuming it when it is the current item. */
internal fun togglePlayback(controller: MediaController?, isPlaying: Boolean, episode: BackendClient.Episode) {
    if (isPlaying && controller != null) controller.pause() else PlaybackController.playEpisode(episode)
}

/** m:ss, e.g. 754_000 ms gives "12:34". */
private fun formatTime(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
