// Stand-in for AndroidX Media3 (not served by the package registries here), used when the app
// runs under Robolectric on the plain JVM. It keeps the player's state for real but plays no audio.
package androidx.media3.session

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.common.util.concurrent.SettableFuture

/**
 * A service that hosts a session. Nothing binds to it here: on a device Android starts it when a
 * controller binds; under Robolectric the host's part is Robolectric.buildService(..).create().
 */
abstract class MediaSessionService : Service() {

    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        SessionRegistry.serviceDestroyed(this)
        super.onDestroy()
    }
}

/**
 * Stands in for binding: the session each service class has built, keyed by the class name, and
 * the controllers still waiting for one. Futures are completed outside the lock.
 */
internal object SessionRegistry {
    private class Entry(val service: MediaSessionService, val session: MediaSession)

    private val sessions = HashMap<String, Entry>()
    private val waiting = HashMap<String, MutableList<SettableFuture<MediaController>>>()

    /** Completes [future] now if the service has a session, else once it builds one. */
    fun connect(token: SessionToken, future: SettableFuture<MediaController>) {
        val entry = synchronized(this) { sessions[token.serviceClassName] }
        val session = entry?.service?.onGetSession(MediaSession.ControllerInfo())
        if (session != null && !session.isReleased) {
            complete(future, session)
        } else {
            synchronized(this) { waiting.getOrPut(token.serviceClassName) { mutableListOf() }.add(future) }
        }
    }

    /** The session is handed over directly: the service has not stored it yet while building it. */
    fun sessionBuilt(service: MediaSessionService, session: MediaSession) {
        val name = service.javaClass.name
        val futures = synchronized(this) {
            sessions[name] = Entry(service, session)
            waiting.remove(name).orEmpty()
        }
        futures.forEach { complete(it, session) }
    }

    fun sessionReleased(session: MediaSession) = synchronized(this) {
        sessions.values.removeAll { it.session === session }
    }

    fun serviceDestroyed(service: MediaSessionService) = synchronized(this) {
        sessions.values.removeAll { it.service === service }
    }

    private fun complete(future: SettableFuture<MediaController>, session: MediaSession) {
        if (future.isCancelled) return
        val controller = MediaController(session)
        if (!future.set(controller)) controller.release()
    }
}
