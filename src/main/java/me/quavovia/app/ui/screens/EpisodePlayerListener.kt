/*
 * Mirrors a MediaController's playback into Compose state: isPlaying follows every play/pause
 * change, and durationMs is set once the player reaches ready.
 */
package me.quavovia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.session.MediaController

/** Listener that syncs playback state and duration into the screen's state. */
internal class EpisodePlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val controller: MediaController,
    private val durationMs: androidx.compose.runtime.MutableLongState,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            val durMs = controller.duration
            // Only positive durations are stored, so an unknown duration, which Media3 reports as
            // negative, keeps the earlier value.
            if (durMs > 0) durationMs.longValue = durMs
        }
    }
}
