// Stand-in for AndroidX Media3 (not served by the package registries here), used when the app
// runs under Robolectric on the plain JVM. It keeps the player's state for real but plays no audio.
package androidx.media3.common

/** The player surface shared by ExoPlayer and MediaController. Times are in milliseconds. */
interface Player {
    val isPlaying: Boolean
    val currentPosition: Long

    /** The item's duration, or [C.TIME_UNSET] when unknown. */
    val duration: Long
    val playbackState: Int
    val currentMediaItem: MediaItem?

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun clearMediaItems()
    fun release()

    /** Called on the thread that changed the state, and only when the value actually changed. */
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
