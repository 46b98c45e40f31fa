// Stand-in for AndroidX Media3 (not served by the package registries here), used when the app
// runs under Robolectric on the plain JVM. It keeps the player's state for real but plays no audio.
package androidx.media3.session

import android.content.ComponentName
import android.content.Context

/** Names the MediaSessionService a controller connects to. */
class SessionToken(context: Context, componentName: ComponentName) {
    internal val serviceClassName: String = componentName.className
}
