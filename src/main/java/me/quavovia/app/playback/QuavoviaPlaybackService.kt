package me.quavovia.app.playback

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * One ExoPlayer + one MediaSession for the whole app.
 * Media notification, headset buttons, BT play/pause, the lot — handled by Media3.
 */
class QuavoviaPlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // With audio focus handled, other apps' audio can interrupt playback; noisy handling
        // pauses when headphones disconnect.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        mediaSession = MediaSession.Builder(this, player).build()
    }

    /**
     * Every controller gets the same session; null once the service is destroyed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Pause and clear if the user swipes the app from recents, then stop the service.
        mediaSession?.player?.apply {
            pause()
            clearMediaItems()
        }
        // Stopping the service also ends the media notification.
        stopSelf()
    }

    override fun onDestroy() {
        mediaSession?.run {
            // Releasing the session does not release its player, so the player is released first.
            this.player.release()
            this.release()
            mediaSession = null
        }
        super.onDestroy()
    }
}
