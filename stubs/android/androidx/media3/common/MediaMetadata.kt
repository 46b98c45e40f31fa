// Stand-in for AndroidX Media3 (not served by the package registries here), used when the app
// runs under Robolectric on the plain JVM. It keeps the player's state for real but plays no audio.
package androidx.media3.common

/** Display metadata of a media item. */
class MediaMetadata private constructor(
    val title: CharSequence?,
    val artist: CharSequence?,
    private val isBrowsable: Boolean?,
    private val isPlayable: Boolean?,
) {
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        private var isBrowsable: Boolean? = null
        private var isPlayable: Boolean? = null

        fun setTitle(title: CharSequence?): Builder = apply { this.title = title }
        fun setArtist(artist: CharSequence?): Builder = apply { this.artist = artist }
        fun setIsBrowsable(isBrowsable: Boolean?): Builder = apply { this.isBrowsable = isBrowsable }
        fun setIsPlayable(isPlayable: Boolean?): Builder = apply { this.isPlayable = isPlayable }
        fun build(): MediaMetadata = MediaMetadata(title, artist, isBrowsable, isPlayable)
    }
}
