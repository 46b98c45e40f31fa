// Stand-in for AndroidX Media3 (not served by the package registries here), used when the app
// runs under Robolectric on the plain JVM. It keeps the player's state for real but plays no audio.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Future

/**
 * Forwards every call to the player of the session it is connected to; listeners added here are
 * registered on that player. Once released, or once its session is released, it is disconnected:
 * calls do nothing and it reports an idle, empty player.
 */
class MediaController internal constructor(session: MediaSession) : Player {
    private var session: MediaSession? = session
    private val listeners = mutableListOf<Player.Listener>()

    init {
        session.attach(this)
    }

    private val player: Player? get() = session?.player

    class Builder(private val context: Context, private val token: SessionToken) {
        /** Completes at once if the service's session exists, else when the service builds it. */
        fun buildAsync(): ListenableFuture<MediaController> =
            SettableFuture.create<MediaController>().also { SessionRegistry.connect(token, it) }
    }

    override val isPlaying: Boolean get() = player?.isPlaying ?: false
    override val currentPosition: Long get() = player?.currentPosition ?: 0L
    override val duration: Long get() = player?.duration ?: C.TIME_UNSET
    override val playbackState: Int get() = player?.playbackState ?: Player.STATE_IDLE
    override val currentMediaItem: MediaItem? get() = player?.currentMediaItem

    override fun addListener(listener: Player.Listener) {
        val p = player ?: return
        listeners.add(listener)
        p.addListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
        player?.removeListener(listener)
    }

    override fun setMediaItem(mediaItem: MediaItem) { player?.setMediaItem(mediaItem) }
    override fun prepare() { player?.prepare() }
    override fun play() { player?.play() }
    override fun pause() { player?.pause() }
    override fun seekTo(positionMs: Long) { player?.seekTo(positionMs) }
    override fun clearMediaItems() { player?.clearMediaItems() }

    /** Disconnects this controller; the session's player keeps running. */
    override fun release() {
        val s = session ?: return
        session = null
        s.detach(this)
        listeners.forEach { s.player.removeListener(it) }
        listeners.clear()
    }

    companion object {
        /** Releases a connected controller, or cancels a build still pending. */
        fun releaseFuture(future: Future<out MediaController>) {
            if (future.cancel(false) || !future.isDone) return
            runCatching { future.get() }.getOrNull()?.release()
        }
    }
}
