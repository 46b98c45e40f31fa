// Stand-in for AndroidX Media3 (not served by the package registries here), used when the app
// runs under Robolectric on the plain JVM. It keeps the player's state for real but plays no audio.
package androidx.media3.common

/** The few Media3 constants the app uses. */
object C {
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_SPEECH = 1

    /** An unknown time or duration. */
    const val TIME_UNSET = Long.MIN_VALUE + 1
}
