// Stand-in for AndroidX Media3 (not served by the package registries here), used when the app
// runs under Robolectric on the plain JVM. It keeps the player's state for real but plays no audio.
package androidx.media3.common

/** Audio attributes handed to the player; there is no audio output, so they are only kept. */
class AudioAttributes private constructor(private val usage: Int, private val contentType: Int) {

    class Builder {
        private var usage = C.USAGE_MEDIA
        private var contentType = 0

        fun setUsage(usage: Int): Builder = apply { this.usage = usage }
        fun setContentType(contentType: Int): Builder = apply { this.contentType = contentType }
        fun build(): AudioAttributes = AudioAttributes(usage, contentType)
    }
}
