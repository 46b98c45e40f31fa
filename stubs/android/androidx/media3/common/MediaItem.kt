// Stand-in for AndroidX Media3 (not served by the package registries here), used when the app
// runs under Robolectric on the plain JVM. It keeps the player's state for real but plays no audio.
package androidx.media3.common

/** One playable item: an id, the URI it would be loaded from, and its display metadata. */
class MediaItem private constructor(
    val mediaId: String,
    private val uri: String?,
    val mediaMetadata: MediaMetadata,
) {
    class Builder {
        private var mediaId = ""
        private var uri: String? = null
        private var mediaMetadata = MediaMetadata.Builder().build()

        fun setUri(uri: String): Builder = apply { this.uri = uri }
        fun setMediaId(mediaId: String): Builder = apply { this.mediaId = mediaId }
        fun setMediaMetadata(mediaMetadata: MediaMetadata): Builder = apply { this.mediaMetadata = mediaMetadata }
        fun build(): MediaItem = MediaItem(mediaId, uri, mediaMetadata)
    }
}
