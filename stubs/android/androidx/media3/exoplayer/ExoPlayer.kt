// Stand-in for AndroidX Media3 (not served by the package registries here), used when the app
// runs under Robolectric on the plain JVM. It keeps the player's state for real but plays no audio.
package androidx.media3.exoplayer

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

/** The app's player. [Builder.build] gives the working stand-in below. */
interface ExoPlayer : Player {

    /** Audio focus and "becoming noisy" are device matters: the settings are accepted, no more. */
    class Builder(context: Context) {
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean): Builder = this
        fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean): Builder = this
        fun build(): ExoPlayer = StandInExoPlayer()
    }
}

/**
 * Keeps the current item, the playback state, playWhenReady and the position, which advances with
 * [SystemClock.elapsedRealtime] while playing (Robolectric's clock, so tests move it). Nothing is
 * decoded: prepare() goes BUFFERING then READY at once and the duration stays [C.TIME_UNSET].
 * Listeners are told synchronously, on the calling thread, only of values that changed.
 */
private class StandInExoPlayer : ExoPlayer {
    private val listeners = LinkedHashSet<Player.Listener>()
    private var playWhenReady = false
    private var released = false

    // The position is positionMs at realtimeMs; while playing it advances from there.
    private var positionMs = 0L
    private var realtimeMs = SystemClock.elapsedRealtime()

    override var playbackState = Player.STATE_IDLE
        private set
    override var currentMediaItem: MediaItem? = null
        private set
    override val isPlaying: Boolean
        get() = playWhenReady && playbackState == Player.STATE_READY
    override val currentPosition: Long
        get() = if (isPlaying) positionMs + (SystemClock.elapsedRealtime() - realtimeMs) else positionMs
    override val duration: Long
        get() = C.TIME_UNSET

    override fun addListener(listener: Player.Listener) {
        if (!released) listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun setMediaItem(mediaItem: MediaItem) = change {
        currentMediaItem = mediaItem
        positionMs = 0
        // A prepared player loads the new item straight away.
        if (playbackState != Player.STATE_IDLE) load()
    }

    override fun prepare() = change {
        if (playbackState == Player.STATE_IDLE) load()
    }

    override fun play() = change { playWhenReady = true }

    override fun pause() = change { playWhenReady = false }

    override fun seekTo(positionMs: Long) = change { this.positionMs = positionMs.coerceAtLeast(0) }

    override fun clearMediaItems() = change {
        currentMediaItem = null
        positionMs = 0
        setState(Player.STATE_IDLE)
    }

    override fun release() {
        if (released) return
        positionMs = currentPosition
        released = true
        listeners.clear()
        playWhenReady = false
        playbackState = Player.STATE_IDLE
    }

    /** With an item, BUFFERING then READY (nothing to load); an empty playlist ends at once. */
    private fun load() {
        if (currentMediaItem == null) {
            setState(Player.STATE_ENDED)
        } else {
            setState(Player.STATE_BUFFERING)
            setState(Player.STATE_READY)
        }
    }

    private fun setState(state: Int) {
        if (state == playbackState) return
        playbackState = state
        notify { it.onPlaybackStateChanged(state) }
    }

    /** Pins the position at "now", runs [block], then reports a change of isPlaying. */
    private fun change(block: () -> Unit) {
        if (released) return
        val wasPlaying = isPlaying
        positionMs = currentPosition
        realtimeMs = SystemClock.elapsedRealtime()
        block()
        val playing = isPlaying
        if (playing != wasPlaying) notify { it.onIsPlayingChanged(playing) }
    }

    private fun notify(event: (Player.Listener) -> Unit) {
        // A copy, so that a listener may add or remove listeners while being told.
        listeners.toList().forEach(event)
    }
}
