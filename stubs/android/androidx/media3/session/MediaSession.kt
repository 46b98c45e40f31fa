// Stand-in for AndroidX Media3 (not served by the package registries here), used when the app
// runs under Robolectric on the plain JVM. It keeps the player's state for real but plays no audio.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.Player

/**
 * Exposes [player] to controllers. Built with a MediaSessionService as its context, it becomes
 * the session controllers of that service's class connect to. release() disconnects them; it does
 * not release the player.
 */
class MediaSession private constructor(val player: Player) {
    private val controllers = mutableListOf<MediaController>()

    internal var isReleased = false
        private set

    /** Who is asking for the session; the stand-in has nothing to tell about it. */
    class ControllerInfo internal constructor()

    class Builder(private val context: Context, private val player: Player) {
        fun build(): MediaSession {
            val session = MediaSession(player)
            (context as? MediaSessionService)?.let { SessionRegistry.sessionBuilt(it, session) }
            return session
        }
    }

    fun release() {
        if (isReleased) return
        isReleased = true
        SessionRegistry.sessionReleased(this)
        synchronized(controllers) { controllers.toList() }.forEach { it.release() }
    }

    internal fun attach(controller: MediaController) = synchronized(controllers) { controllers.add(controller) }

    internal fun detach(controller: MediaController) = synchronized(controllers) { controllers.remove(controller) }
}
