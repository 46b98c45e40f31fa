/*
 * Holds one shared MediaController connected to QuavoviaPlaybackService and the episode last asked
 * to play, exposing both as read-only StateFlows. init must run first: it builds the controller
 * asynchronously and publishes it when the connection completes, so controller stays null until
 * then. playEpisode records the episode and, once a controller exists, loads its audio URL unless
 * that is already the current item, then plays. stop pauses and empties the queue; release drops
 * the future and controller so a later init connects again.
 */
package me.quavovia.app.playback

import android.content.ComponentName
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.quavovia.app.data.BackendClient

/**
 * Single owner of the MediaController for the whole app.
 */
object PlaybackController {

    private val _controller = MutableStateFlow<MediaController?>(null)
    val controller: StateFlow<MediaController?> = _controller.asStateFlow()

    private val _currentEpisode = MutableStateFlow<BackendClient.Episode?>(null)
    val currentEpisode: StateFlow<BackendClient.Episode?> = _currentEpisode.asStateFlow()

    private var future: ListenableFuture<MediaController>? = null

    fun init(context: Context) {
        // A call while connected or still connecting returns early, so repeated init calls do not
        // start a second build.
        if (_controller.value != null || future != null) return
        val app = context.applicationContext
        val token = SessionToken(app, ComponentName(app, QuavoviaPlaybackService::class.java))
        val f = MediaController.Builder(app, token).buildAsync()
        future = f
        f.addListener({
            // The listener runs only after the future completes, so get() does not block;
            // directExecutor runs it on the completing thread. A failed build clears the future so
            // the next init builds again.
            _controller.value = if (!f.isCancelled) runCatching { f.get() }.getOrElse { future = null; null } else null
        }, MoreExecutors.directExecutor())
    }

    fun playEpisode(episode: BackendClient.Episode) {
        _currentEpisode.value = episode
        // The episode is recorded even when no controller exists yet, in which case nothing plays.
        val ctl = _controller.value ?: return
        val item = MediaItem.Builder()
            .setUri(episode.audioUrl)
            .setMediaId(episode.audioUrl)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(episode.weekLabel ?: "QuavoVia Briefing")
                    .setArtist("QuavoVia")
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .build()
            )
            .build()

        // Same item? just play. Otherwise swap.
        if (ctl.currentMediaItem?.mediaId != episode.audioUrl) {
            // The media ID is the audio URL, so calling twice for one episode skips setMediaItem
            // and prepare and just resumes play.
            ctl.setMediaItem(item)
            ctl.prepare()
        }
        ctl.play()
    }

    fun stop() {
        _controller.value?.let { ctl ->
            ctl.pause()
            ctl.clearMediaItems()
        }
        _currentEpisode.value = null
    }

    fun release() {
        future?.let { MediaController.releaseFuture(it) }
        future = null
        _controller.value = null
        _currentEpisode.value = null
    }
}
